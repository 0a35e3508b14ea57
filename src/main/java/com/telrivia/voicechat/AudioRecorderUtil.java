/*
 * Captures mono 16-bit PCM at 44100 Hz from the microphone through one shared AudioRecord and
 * passes each filled buffer to a listener on a background thread. initialize must succeed before
 * startRecord can do anything. It sizes the buffer from getMinBufferSize, replaces any earlier
 * recorder and fills the format fields that the getters report. startRecord launches
 * AudioRecordThread, which keeps reading while the volatile recording flag is set. stopRecord
 * clears that flag, and dispose (reached through destroyInstance) also drops the listener and
 * releases the recorder.
 */
package com.telrivia.voicechat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/** 音频录音类
 * 利用Android接口，单通道的AudioRecorder,指定采样率，按照设备时的默认设置进行录音.
 * face to all Android devices;
 */
class AudioRecorderUtil
{
    /*************************** data member *****************************/
    private static AudioRecorderUtil m_instance; //单例
    /**
     * These requested-format constants go unchanged into both getMinBufferSize and the AudioRecord
     * constructor, and the real* fields are derived from them, so editing one changes all three.
     */
    private static final int m_sampleRate = 44100;//采样率
    private static final int m_channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道
    private static final int m_audioFormat = AudioFormat.ENCODING_PCM_16BIT;//采样精度
    /**
     * Static and zero until initialize succeeds; VoiceDock reads them through the getters to tell
     * the native layer the capture format.
     */
    private static int m_realSampleRate;//真正的采样率
    private static int m_realChannelNum;//真正的通道数
    private static int m_realBitPerSample;//真正的采样精度
    /**
     * Byte count from getMinBufferSize; it is both the thread's buffer length and the size
     * requested by every read.
     */
    private static int m_bufferSize;//录音缓冲区大小
    /**
     * Volatile so the recording thread's loop sees the change made by stopRecord on another thread
     * without locking.
     */
    private volatile boolean m_isRecording;//是否录音中
    private String m_audioConfigJson;//保存音频数据相关配置的json字符串
    private AudioRecord m_audioRecorder;//录音器
    private AudioRecorderListener m_listener; //监听者

    /** 获取单例 */
    public static synchronized AudioRecorderUtil getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new AudioRecorderUtil();
        }
        return (m_instance);
    }

    /*************************** Audio recorder thread *****************************/
    public class AudioRecordThread implements Runnable
    {
        @Override
        public void run()
        {
            // Allocated once per thread and reused, so the listener receives the same array on
            // every call, overwritten by the next read.
            byte[] audioData = new byte[m_bufferSize];//音频数据缓冲区

            int dataSize = 0;
            while(m_isRecording)
            {
                AudioRecorderListener listener = m_listener;//dispose()可能在read()期间置空m_listener
                AudioRecord recorder = m_audioRecorder;//dispose()同样会置空m_audioRecorder
                // If either snapshot is null, this iteration does nothing and the loop re-checks
                // the recording flag.
                if (null != recorder && null != listener)
                {
                    dataSize = recorder.read(audioData, 0, m_bufferSize);//把录音信息读到缓存区
                    // dataSize is the number of bytes actually read, which the listener must use
                    // instead of the array length.
                    if (AudioRecord.ERROR_INVALID_OPERATION != dataSize)
                    {
                        listener.onRecord(audioData, dataSize);
                    }
                }
            }
        }
    }

    /** 销毁实例. */
    public static void destroyInstance()
    {
        if (null != m_instance)
        {
            m_instance.dispose();
        }

        // Clearing the reference makes the next getInstance build a fresh object that needs
        // initialize again.
        m_instance = null;
    }

    /*************************** Class methods *****************************/
    /** @brief 初始化。
     * @param[in] listener 录音数据监听者.
     * @retval true 成功，否则false.
     */
    public boolean initialize(AudioRecorderListener listener)
    {
        m_isRecording = false;
        m_listener = listener;
        m_bufferSize = AudioRecord.getMinBufferSize(m_sampleRate,
                m_channelConfig, m_audioFormat);

        // Releasing the previous recorder frees the microphone before a new AudioRecord tries to
        // claim it.
        if (null != m_audioRecorder)
        {
            m_audioRecorder.release();//释放上一次的录音器
        }
        m_audioRecorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                m_sampleRate, m_channelConfig,
                m_audioFormat, m_bufferSize);

        // The constructor reports failure through its state rather than by throwing. On failure
        // the recorder is nulled, so startRecord's null check turns it into a no-op, and the real*
        // fields keep their earlier values.
        if (AudioRecord.STATE_INITIALIZED != m_audioRecorder.getState())
        {
            m_audioRecorder.release();
            m_audioRecorder = null;
            Log.e("---AudioRecorderUtil:initialize---", "-----Failed to initialize audio recorder-----");

            return false;
        }

        m_realSampleRate = m_sampleRate;

        // With the current constants this gives 1 channel and 16 bits: CHANNEL_IN_MONO maps to 1
        // and anything else to 2, PCM_8BIT maps to 8 and anything else to 16.
        switch (m_channelConfig)
        {
            case AudioFormat.CHANNEL_IN_MONO:
                m_realChannelNum = 1;
                break;
            default:
                m_realChannelNum = 2;
                break;
        }

        switch (m_audioFormat)
        {
            case AudioFormat.ENCODING_PCM_8BIT:
                m_realBitPerSample = 8;
                break;
            default:
                m_realBitPerSample = 16;
                break;
        }

        return true;
    }

    //获取录音配置json串
    public String getRecorderConfigJson()
    {
        return (m_audioConfigJson);
    }

    public int getSampleRate()
    {
        return (m_realSampleRate);
    }

    public int getChannelNum()
    {
        return (m_realChannelNum);
    }

    public int getBitPerSample()
    {
        return (m_realBitPerSample);
    }

    //开始录音
    public void startRecord()
    {
        // Repeated calls are ignored. The flag is set before the thread starts so that the loop's
        // first check passes.
        if (false == m_isRecording && null != m_audioRecorder)
        {
            m_audioRecorder.startRecording();
            m_isRecording = true;

            new Thread(new AudioRecordThread()).start();
        }
    }

    //停止录音
    public void stopRecord()
    {
        if (true == m_isRecording && null != m_audioRecorder)
        {
            // Stop the recording action on the internal recorder
            m_audioRecorder.stop();
            // The thread leaves its loop only after its current read returns.
            m_isRecording = false;
        }
    }

    public boolean isRecording()
    {
        return (m_isRecording);
    }

    private void dispose()
    {
        // Stopping first ends the read loop before the listener and recorder it uses are cleared.
        stopRecord();//当前录音未停止，则停止

        m_listener = null;
        if (null != m_audioRecorder)
        {
            m_audioRecorder.release();//释放录音器及麦克风
        }
        m_audioRecorder = null;
    }

    /*!< 各监听接口 */
    public static abstract class AudioRecorderListener
    {
        /**
         * The empty default lets subclasses override only what they need.
         */
        public void onRecord(byte[] audioData, int dataLen){}
    }
}
