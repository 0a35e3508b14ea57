/*
 * Records each result VoiceChat passes to this listener, in arrival order, as a callback name, a
 * code and a parsed JSON message. A test takes the results one at a time with next(), which runs
 * the main Looper until a result exists or 10 seconds pass.
 */
package com.telrivia.voicechat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 保存VoiceChat交给监听者的每个结果, 并在主线程Looper上等待结果. */
class ResultListener extends VoiceChat.VoiceChatListener
{
    /** 一个结果: 回调名, 结果码, json. */
    static class Result
    {
        final String m_callback;
        final int m_code;
        final JSONObject m_json;

        Result(String callback, int code, String json)
        {
            m_callback = callback;
            m_code = code;
            try
            {
                // Every result message must be JSON. Text that does not parse fails the test here,
                // at the callback, not later at a field lookup.
                m_json = new JSONObject(json);
            }
            catch (JSONException e)
            {
                throw new AssertionError("Not JSON: " + json, e);
            }
        }

        @Override
        public String toString()
        {
            return (m_callback + "(" + m_code + ", " + m_json + ")");
        }
    }

    /**
     * The three callbacks append to this list and next() takes from its front, so results come out
     * in the order they arrived.
     */
    private final List<Result> m_results = new ArrayList<>(); /*!< 未取走的结果. */

    @Override
    public void onStartRecord(int resCode, String resMsg)
    {
        m_results.add(new Result("onStartRecord", resCode, resMsg));
    }

    @Override
    public void onFinishRecord(int resCode, String resMsg)
    {
        m_results.add(new Result("onFinishRecord", resCode, resMsg));
    }

    @Override
    public void onDownloadRecord(int resCode, String resMsg)
    {
        m_results.add(new Result("onDownloadRecord", resCode, resMsg));
    }

    /** 运行主线程Looper直到有结果(最多10秒), 取走最早的一个. */
    Result next() throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (m_results.isEmpty() && System.currentTimeMillis() < deadline)
        {
            // Idling runs the tasks pending on the main Looper, and the 10 ms sleep gives other
            // threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout the list is still empty, so this fails with a clear message instead of
        // remove(0) throwing.
        assertFalse("No listener result within 10 s", m_results.isEmpty());
        return (m_results.remove(0));
    }
}
