/*
 * Public entry point for voice chat: it records from the microphone, uploads the recording,
 * downloads it, and deletes stored voice files. Results reach a VoiceChatListener as a result code
 * plus a JSON string. initialize must succeed first, because it feeds AudioRecorderUtil's PCM
 * buffers into VoiceDock.onRecord, builds a Handler and registers a VoiceDock listener. Immediate
 * outcomes of startRecord, finishRecord and downloadVoice are reported on the caller's thread.
 * Uploads and downloads run native calls on new threads, and their native results come back
 * through VoiceDock. They are then posted to the Handler, so onFinishRecord and onDownloadRecord
 * run on the thread that called initialize. destroyInstance tears down the recorder, the singleton
 * and the native state.
 */
package com.telrivia.voicechat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** 语音聊天类.
 * 提供语音录制、上传、下载、删除功能.
 */
public class VoiceChat
{
    /**
     * Loads the native library once, when the class is first initialized, before any of its
     * methods run.
     */
    static
    {
        System.loadLibrary("VoiceChat");
    }

    /** 操作结果定义. */
    public static final int VOICE_CHAT_START_SUCCESS = 0; /*!< 开始成功. */
    /**
     * The codes come in success/fail pairs: start 0/1, finish 2/3, download 4/5. They travel as
     * resCode to the listener and as msg.arg1 through the Handler.
     */
    public static final int VOICE_CHAT_START_FAIL = 1; /*!< 开始失败. */
    public static final int VOICE_CHAT_FINISH_SUCCESS = 2; /*!< 完成成功. */
    public static final int VOICE_CHAT_FINISH_FAIL = 3; /*!< 完成失败. */
    public static final int VOICE_CHAT_DOWNLOAD_SUCCESS = 4; /*!< 下载成功. */
    public static final int VOICE_CHAT_DOWNLOAD_FAIL = 5; /*!< 下载失败. */

    /*************************** data member *****************************/

    private static final int MESSAGE_UPLOAD_RESULT = 0; /*!< 上传信息. */
    /**
     * Used only as msg.what, to tell upload results from download results in handleMessage.
     */
    private static final int MESSAGE_DOWNLOAD_RESULT = 1; /*!< 下载信息. */

    /**
     * Created lazily by getInstance and cleared by destroyInstance.
     */
    private static VoiceChat s_voiceChat = null; /*!< 全局唯一实例. */
    private VoiceChatListener m_listener; /*!< 各事件监听者. */
    /**
     * True only after AudioRecorderUtil.initialize succeeded. It gates startRecord, finishRecord
     * and downloadVoice.
     */
    private boolean m_isInit = false; /*!< 是否已经初始化. */
    private Handler m_msgHandler = null; /*!< UIHandler. */

    /*************************** Getter and setter methods *****************************/

    /** 返回全局唯一实例对象. */
    public static VoiceChat getInstance()
    {
        if (null == s_voiceChat)
        {
            s_voiceChat = new VoiceChat();
        }

        return (s_voiceChat);
    }

    /** 销毁实例. */
    public static void destroyInstance()
    {
        // The recorder is disposed before destroyVoiceChat, so capture stops before the native
        // state is torn down.
        AudioRecorderUtil.destroyInstance();
        s_voiceChat = null;
        VoiceDock.destroyVoiceChat();
    }

    /*************************** Class methods *****************************/

    /** @brief 初始化.
     * - 初始化语音聊天.
     *
     * @param[in] curContext: 当前Activity.
     * @param[in] curListener: 事件监听者.
     */
    public void initialize(Context curContext, VoiceChatListener curListener)
    {
        // On any early return, m_isInit keeps its previous value and nothing new is registered.
        if (null == curContext)
        {
            Log.e("---VoiceChat---", "Failed to initialize VoiceChat:context is null!");
            return;
        }

        if (null == curListener)
        {
            Log.e("---VoiceChat---", "Failed to initialize VoiceChat:listener is null!");
            return;
        }

        // Set before the recorder is initialized, so even if that fails, startRecord and
        // finishRecord can still report "Not initialized" to this listener.
        m_listener = curListener;

        // Each PCM buffer goes from the recording thread straight to the native layer, on that
        // same thread.
        m_isInit = AudioRecorderUtil.getInstance().initialize(
                new AudioRecorderUtil.AudioRecorderListener()
        {

            @Override
            public void onRecord(byte[] audioData, int dataLen)
            {
                VoiceDock.onRecord(audioData, dataLen);
            }
        });

        if (false == m_isInit)
        {
            Log.e("---VoiceChat---", "Failed to initialize VoiceChat:Error with AudioRecorder!");
            return;
        }
        // The Handler must exist before VoiceDock is registered, because its callbacks post to
        // m_msgHandler. VoiceDock.initialize also reads the recorder's format, which is set only
        // after the recorder initialized successfully.
        _initHandler();
        _initVoiceDock(curContext);

        Log.i("---VoiceChat---", "Succeeded to initialize VoiceChat.");
    }

    /* Init the UI handler. */
    private void _initHandler()
    {
        // The no-argument Handler binds to the Looper of the thread calling initialize. That
        // thread must therefore have a Looper, typically the UI thread, or construction throws.
        m_msgHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    /* 上传信息. */
                    case MESSAGE_UPLOAD_RESULT:
                    {
                        if (null != m_listener)
                        {
                            // arg1 is FINISH_SUCCESS or FINISH_FAIL, and obj is the JSON text
                            // built in onUploadVoice.
                            m_listener.onFinishRecord(msg.arg1, msg.obj.toString());
                        }
                        break;
                    }
                    /* 下载信息. */
                    case MESSAGE_DOWNLOAD_RESULT:
                    {
                        if (null != m_listener)
                        {
                            m_listener.onDownloadRecord(msg.arg1, msg.obj.toString());
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        };
    }

    /* @brief 初始化录音处理接口.
     * 初始化录音处理接口.
     */
    private void _initVoiceDock(Context curContext)
    {
        /* 监听voiceDock的事件.*/
        VoiceDock.initialize(curContext, new VoiceDock.VoiceDockListener()
        {
            // A null url means the upload failed. For example, url "u" with 7 seconds yields
            // {"url":"u","seconds":"7"} with arg1 2, and seconds is stored as a string.
            @Override
            public void onUploadVoice(String url, int seconds)
            {
                /* 如果没有事件监听者，则直接返回. */
                if (null == m_listener)
                {
                    return;
                }

                /* 构造json时可能抛出异常. */
                try
                {
                    /* 构造json串数据. */
                    JSONObject jsonString = new JSONObject();

                    // obtainMessage takes a pooled Message already targeted at this Handler.
                    Message msg = m_msgHandler.obtainMessage();
                    msg.what = MESSAGE_UPLOAD_RESULT;
                    if (null != url)
                    {
                        jsonString.put("url", url);
                        jsonString.put("seconds", String.valueOf(seconds));
                        msg.arg1 = VOICE_CHAT_FINISH_SUCCESS;
                    }
                    else
                    {
                        jsonString.put("error", "Failed to finish record!");
                        msg.arg1 = VOICE_CHAT_FINISH_FAIL;
                    }
                    // Only the string is sent, so the Handler thread never shares the JSONObject.
                    msg.obj = jsonString.toString();

                    m_msgHandler.sendMessage(msg);

                    jsonString = null;
                }
                catch (JSONException es)
                {
                    es.printStackTrace();
                }
            }

            // Same pattern as for uploads: a null url gives arg1 5 with an error, and otherwise
            // {"url":...} with arg1 4.
            @Override
            public void onDownloadVoice(String url)
            {
                /* 如果没有事件监听者，则直接返回. */
                if (null == m_listener)
                {
                    return;
                }

                /* 构造json时可能抛出异常. */
                try
                {
                    /* 构造json串数据. */
                    JSONObject jsonString = new JSONObject();

                    Message msg = m_msgHandler.obtainMessage();
                    msg.what = MESSAGE_DOWNLOAD_RESULT;
                    if (null != url)
                    {
                        jsonString.put("url", url);
                        msg.arg1 = VOICE_CHAT_DOWNLOAD_SUCCESS;
                    }
                    else
                    {
                        jsonString.put("error", "Failed to download voice data!");
                        msg.arg1 = VOICE_CHAT_DOWNLOAD_FAIL;
                    }
                    msg.obj = jsonString.toString();

                    m_msgHandler.sendMessage(msg);

                    jsonString = null;
                }
                catch (JSONException es)
                {
                    es.printStackTrace();
                }
            }
        });
    }

    /** 开始录音.
     *
     * 开始录音
     */
    public void startRecord()
    {
        Log.i("---VoiceChat---", "Calling startRecord.");

        /* 构造json时可能抛出异常.*/
        try
        {
            /* 构造json串数据.*/
            JSONObject jsonString = new JSONObject();

            // There are three outcomes: not initialized gives START_FAIL, already recording gives
            // START_FAIL, and otherwise recording starts and START_SUCCESS is sent with
            // {"res":"success"}.
            if (true == m_isInit)
            {
                if (AudioRecorderUtil.getInstance().isRecording())
                {
                    jsonString.put("error", "Failed to start record:Already recording!");
                    if (null != m_listener)
                    {
                        m_listener.onStartRecord(VOICE_CHAT_START_FAIL, jsonString.toString());
                    }
                }
                else
                {
                    AudioRecorderUtil.getInstance().startRecord();

                    jsonString.put("res", "success");
                    if (null != m_listener)
                    {
                        m_listener.onStartRecord(VOICE_CHAT_START_SUCCESS, jsonString.toString());
                    }
                }
            }
            else
            {
                jsonString.put("error", "Failed to start record:Not initialized!");
                if (null != m_listener)
                {
                    m_listener.onStartRecord(VOICE_CHAT_START_FAIL, jsonString.toString());
                }
            }
            jsonString = null;
        }
        catch (JSONException es)
        {
            es.printStackTrace();
        }
    }

    /** 完成录音.
     *
     * 停止录音并上传录音数据.
     *
     * @param[in] url: 上传地址.
     * @param[in] postData: 上传时附带的POST数据.
     */
    public void finishRecord(String url, String postData)
    {
        Log.i("---VoiceChat---", "Calling finishRecord.");

        /* 构造json时可能抛出异常.*/
        try
        {
            /* 构造json串数据.*/
            JSONObject jsonString = new JSONObject();

            // Failures are reported here synchronously. On success nothing is reported now: the
            // result arrives later through onUploadVoice, the Handler and then onFinishRecord.
            if (true == m_isInit)
            {
                /* 录音中，则停止. */
                if (AudioRecorderUtil.getInstance().isRecording())
                {
                    // Capture is stopped before the upload thread starts, so the native layer
                    // receives no new buffers while uploading.
                    AudioRecorderUtil.getInstance().stopRecord();

                    _uploadVoice(url, postData);
                }
                else
                {
                    jsonString.put("error", "Failed to finish record:Not recording!");
                    if (null != m_listener)
                    {
                        m_listener.onFinishRecord(VOICE_CHAT_FINISH_FAIL, jsonString.toString());
                    }
                }
            }
            else
            {
                jsonString.put("error", "Failed to finish record:Not initialized!");
                if (null != m_listener)
                {
                    m_listener.onFinishRecord(VOICE_CHAT_FINISH_FAIL, jsonString.toString());
                }
            }

            jsonString = null;
        }
        catch (JSONException es)
        {
            es.printStackTrace();
        }
    }

    /**
     * Runs the native upload off the caller's thread. Its result comes back through
     * VoiceDock.onUploadVoice.
     */
    private class VoiceUploadThread extends Thread
    {
        private String m_url; /*!< 上传地址. */
        private String m_postData; /*!< 上传数据. */

        /* 构造函数. */
        public VoiceUploadThread(String url, String postData)
        {
            m_url = url;
            m_postData = postData;
        }

        /** 线程执行函数. */
        public void run()
        {
            VoiceDock.uploadVoice(m_url, m_postData);
        }
    }

    private void _uploadVoice(String url, String postData)
    {
        new VoiceUploadThread(url, postData).start();
    }

    /** @brief 下载录音.
     * - 下载语音数据文件.
     *
     * @param[in] url: 服务器上录音文件地址.
     * @param[in] postData: POST数据.
     */
    public void downloadVoice(String url, String postData)
    {
        Log.i("---VoiceChat---", "Calling downloadVoice.");

        // On this path nothing is reported now; the result arrives through onDownloadVoice and the
        // Handler.
        if (true == m_isInit)
        {
            _downloadVoice(url, postData);
        }
        else
        {
            /* 构造json时可能抛出异常.*/
            try
            {
                /* 构造json串数据. */
                JSONObject jsonString = new JSONObject();

                jsonString.put("error", "Failed to download voice:Not initialized!");
                if (null != m_listener)
                {
                    m_listener.onDownloadRecord(VOICE_CHAT_DOWNLOAD_FAIL, jsonString.toString());
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the native download off the caller's thread. Its result comes back through
     * VoiceDock.onDownloadVoice.
     */
    private class VoiceDownloadThread extends Thread
    {
        private String m_url; /*!< 下载地址. */
        private String m_postData; /*!< POST数据. */

        /* 构造函数. */
        public VoiceDownloadThread(String url, String postData)
        {
            m_url = url;
            m_postData = postData;
        }

        /** 线程执行函数. */
        public void run()
        {
            VoiceDock.downloadVoice(m_url, m_postData);
        }
    }

    private void _downloadVoice(String url, String postData)
    {
        new VoiceDownloadThread(url, postData).start();
    }

    /**
     * Not gated by m_isInit, and it runs the native call on the caller's thread.
     */
    public void deleteVoice(String url)
    {
        Log.i("---VoiceChat---", "Calling deleteVoice.");

        VoiceDock.deleteVoice(url);
    }

    public void deleteAllVoice()
    {
        Log.i("---VoiceChat---", "Calling deleteAllVoice.");

        VoiceDock.deleteAllVoice();
    }

    /*!< 各监听接口. */
    public static abstract class VoiceChatListener
    {
        /**
         * Empty defaults let subclasses override only the callbacks they need.
         */
        public void onStartRecord(int resCode, String resMsg){}

        public void onFinishRecord(int resCode, String resMsg){}

        public void onDownloadRecord(int resCode, String resMsg){}
    }
}
