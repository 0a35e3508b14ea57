/*
 * Bridges Java and the native voice-chat layer. Static native methods carry setup, PCM buffers and
 * upload, download and delete requests down to it. onUploadVoice and onDownloadVoice are the entry
 * points the native side calls with results. initialize must follow a successful AudioRecorderUtil
 * initialize, because it forwards that recorder's sample rate, channel count and bit depth,
 * together with the app cache directory, to initVoiceChat. A single static listener receives the
 * callbacks and is replaced on each successful initialize.
 */
package com.telrivia.voicechat;

import android.content.Context;
import android.util.Log;

/** 语音聊天本地接口桥接类，面向Android用户 */
class VoiceDock
{
    /** 各监听接口. */
    public static abstract class VoiceDockListener
    {
        public void onUploadVoice(String url, int seconds){}

        public void onDownloadVoice(String url){}
    }

    /*************************** data member *****************************/
    private static VoiceDockListener m_listener;

    /*************************** Class method *****************************/
    /** @brief 初始化录音处理接口.
     * 初始化录音处理接口.
     */
    public static void initialize(Context curContext, VoiceDockListener curListener)
    {
        if (null == curContext)
        {
            Log.e("---VoiceChat---", "Failed to initialize VoiceDock:Null context!");
            return;
        }

        if (null == curListener)
        {
            Log.e("---VoiceChat---", "Failed to initialize VoiceDock:Null listener!");
            return;
        }

        // initializeJni receives the context before initVoiceChat gets the cache path and format.
        initializeJni(curContext);

        //	缓存目录路径
        String cachePath = curContext.getCacheDir().getAbsolutePath();

        //	保存监听者
        m_listener = curListener;

        //	把录音参数传给本地层
        int sampleRate = AudioRecorderUtil.getInstance().getSampleRate();
        // These are zero if AudioRecorderUtil has not been initialized successfully.
        int channelNum = AudioRecorderUtil.getInstance().getChannelNum();
        int bitPerSample = AudioRecorderUtil.getInstance().getBitPerSample();
        initVoiceChat(cachePath, sampleRate, channelNum, bitPerSample);
    }

    public static native void initializeJni(Context curContext);

    public static native void initVoiceChat(String cachePath, int sampleRate, int channelNum, int bitPerSample);

    public static native void destroyVoiceChat();

    /**
     * Called on the recording thread; only the first dataLen bytes of audioData are valid.
     */
    public static native void onRecord(byte[] audioData, int dataLen);

    public static native void uploadVoice(String url, String postData);

    public static native void downloadVoice(String url, String postData);

    public static native void deleteVoice(String url);

    public static native void deleteAllVoice();

    /** 供C++调用.
     * java处理相关消息
     */
    public static void onUploadVoice(String url, int seconds)
    {
        // Callbacks that arrive before a successful initialize are dropped.
        if (null != m_listener)
        {
            m_listener.onUploadVoice(url, seconds);
        }
    }

    public static void onDownloadVoice(String url)
    {
        if (null != m_listener)
        {
            m_listener.onDownloadVoice(url);
        }
    }
}
