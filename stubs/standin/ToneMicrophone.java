package standin;

import org.robolectric.shadows.ShadowAudioRecord;

/** Stand-in for the device's microphone, a source for Robolectric's ShadowAudioRecord.
 * Fills each read with a 440 Hz tone of 16-bit mono PCM at 44100 Hz and takes as long
 * as a real microphone would to record it.
 */
public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource
{
    private long m_sampleIndex; /*!< 已产生的采样数. */

    /** 装上麦克风: 之后创建的AudioRecord从它读数据. */
    public static void install()
    {
        ShadowAudioRecord.setSource(new ToneMicrophone());
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
    {
        for (int i = 0; i + 1 < sizeInBytes; i += 2, ++m_sampleIndex)
        {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * m_sampleIndex / 44100.0));
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }

        // This ignores isBlocking and always sleeps. A real non-blocking read returns at once.
        long nanos = sizeInBytes * 1_000_000_000L / (44100 * 2);
        try
        {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return (sizeInBytes);
    }
}
