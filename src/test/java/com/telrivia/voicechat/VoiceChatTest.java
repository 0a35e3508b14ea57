/*
 * Drives VoiceChat through the calls a game makes, using the tone microphone and the in-process
 * voice server. It checks result codes, JSON fields, the uploaded WAV and the files under the
 * cache voice folder. Each test gets a newly initialized singleton in setUp, and tearDown destroys
 * it. record and download wrap a call together with its next(). The delete calls report no result,
 * so the tests check them through the files.
 */
package com.telrivia.voicechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ToneMicrophone;
import standin.VoiceServer;

/** 按游戏的调用方式经过VoiceChat录音、上传、下载、删除和销毁, 以及它检查的错误路径. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest
{
    private VoiceServer m_server;
    private ResultListener m_listener;
    private VoiceChat m_voiceChat;
    private File m_voiceDir;

    @Before
    public void setUp() throws Exception
    {
        ToneMicrophone.install();
        m_server = new VoiceServer();
        m_listener = new ResultListener();
        m_voiceChat = VoiceChat.getInstance();
        m_voiceChat.initialize(RuntimeEnvironment.getApplication(), m_listener);
        // This is the folder where downloads are expected. downloadVoiceSavesServedBytesUnderCache
        // asserts that a downloaded file lands here.
        m_voiceDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice");
    }

    @After
    public void tearDown()
    {
        // Destroying the singleton makes the next test's getInstance return a new object, so a
        // recording left running does not carry over.
        VoiceChat.destroyInstance();
        m_server.stop();
    }

    /* 录音约millis毫秒后完成, 返回上传结果. 麦克风每0.25秒交一次数据. */
    private ResultListener.Result record(long millis, String uploadUrl) throws Exception
    {
        m_voiceChat.startRecord();
        // Checking the start code makes sure recording has begun before the sleep. The finish
        // result goes back unchecked because the failure tests need it.
        assertEquals(VoiceChat.VOICE_CHAT_START_SUCCESS, m_listener.next().m_code);
        Thread.sleep(millis);
        m_voiceChat.finishRecord(uploadUrl, "uid=7&room=lobby");
        return (m_listener.next());
    }

    /* 下载url, 返回本地文件. */
    private File download(String url) throws Exception
    {
        m_voiceChat.downloadVoice(url, "uid=7");
        ResultListener.Result res = m_listener.next();
        // Passing res.toString() as the message shows the callback, code and JSON when the code
        // differs.
        assertEquals(res.toString(), VoiceChat.VOICE_CHAT_DOWNLOAD_SUCCESS, res.m_code);
        // The download result's url field holds the local file path, not the remote URL.
        return (new File(res.m_json.getString("url")));
    }

    @Test
    public void startRecordSucceedsThenRefusesWhileRecording() throws Exception
    {
        m_voiceChat.startRecord();
        ResultListener.Result res = m_listener.next();
        assertEquals(VoiceChat.VOICE_CHAT_START_SUCCESS, res.m_code);
        assertEquals("success", res.m_json.getString("res"));

        m_voiceChat.startRecord();
        res = m_listener.next();
        assertEquals(VoiceChat.VOICE_CHAT_START_FAIL, res.m_code);
        assertEquals("Failed to start record:Already recording!", res.m_json.getString("error"));
    }

    @Test
    public void finishRecordUploadsWavWithPostDataAndSeconds() throws Exception
    {
        ResultListener.Result res = record(800, m_server.getUploadUrl());
        assertEquals(res.toString(), VoiceChat.VOICE_CHAT_FINISH_SUCCESS, res.m_code);

        byte[] wav = m_server.getVoice(res.m_json.getString("url"));
        // This is the standard 44-byte WAV header, read little-endian. Offset 22 holds the channel
        // count (1 = mono), 24 the sample rate, 34 the bits per sample and 40 the data length,
        // which must cover everything after the header.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        int dataLen = header.getInt(40);
        assertEquals(wav.length - 44, dataLen);
        // seconds is the data length rounded up to whole seconds at 88200 bytes per second (44100
        // samples × 2 bytes). For example, about 70560 bytes gives (70560 + 88199) / 88200 = 1.
        assertEquals(String.valueOf((dataLen + 88199) / 88200), res.m_json.getString("seconds"));
        // The post data "uid=7&room=lobby" must reach the server as separate form fields. The
        // voice part itself is not among them.
        assertEquals(Map.of("uid", "7", "room", "lobby"), m_server.getFields());
    }

    @Test
    public void downloadVoiceSavesServedBytesUnderCache() throws Exception
    {
        String url = record(600, m_server.getUploadUrl()).m_json.getString("url");

        File file = download(url);
        // The local name is the URL's last path segment, so .../voice/1.wav becomes voice/1.wav
        // under the cache dir.
        assertEquals(new File(m_voiceDir, url.substring(url.lastIndexOf('/') + 1)), file);
        assertArrayEquals(m_server.getVoice(url), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteVoiceThenDeleteAllVoiceRemoveDownloads() throws Exception
    {
        // The server numbers its uploads, so the two URLs differ and the two downloads are
        // separate files.
        String firstUrl = record(600, m_server.getUploadUrl()).m_json.getString("url");
        String secondUrl = record(600, m_server.getUploadUrl()).m_json.getString("url");
        File first = download(firstUrl);
        File second = download(secondUrl);

        // Deleting by the first remote URL removes only that download.
        m_voiceChat.deleteVoice(firstUrl);
        assertFalse(first.exists());
        assertTrue(second.exists());

        m_voiceChat.deleteAllVoice();
        // A length of 0 means the folder is empty, and because list() did not return null, the
        // folder itself still exists.
        assertEquals(0, m_voiceDir.list().length);
    }

    @Test
    public void failuresReportTheirError() throws Exception
    {
        // No startRecord has run in this test, so finishRecord fails with the not-recording error
        // before any upload.
        m_voiceChat.finishRecord(m_server.getUploadUrl(), "");
        ResultListener.Result res = m_listener.next();
        assertEquals(VoiceChat.VOICE_CHAT_FINISH_FAIL, res.m_code);
        assertEquals("Failed to finish record:Not recording!", res.m_json.getString("error"));

        /* 服务器拒绝上传(404). */
        res = record(600, m_server.getUploadUrl().replace("/upload", "/missing"));
        // A refused upload gives FINISH_FAIL with a general error, unlike the not-recording case,
        // whose message names the cause.
        assertEquals(VoiceChat.VOICE_CHAT_FINISH_FAIL, res.m_code);
        assertEquals("Failed to finish record!", res.m_json.getString("error"));

        /* 下载不存在的语音(404), 不留下文件. */
        m_voiceChat.downloadVoice(m_server.getUploadUrl().replace("/upload", "/voice/9.wav"), "");
        res = m_listener.next();
        assertEquals(VoiceChat.VOICE_CHAT_DOWNLOAD_FAIL, res.m_code);
        assertEquals("Failed to download voice data!", res.m_json.getString("error"));
        // A failed download must leave no file under the name taken from the URL.
        assertFalse(new File(m_voiceDir, "9.wav").exists());
    }

    @Test
    public void destroyInstanceLeavesFreshUninitializedInstance() throws Exception
    {
        m_voiceChat.startRecord();
        m_listener.next();
        // The 1.5 s of audio recorded here is what the later seconds check would catch if it
        // carried over.
        Thread.sleep(1500);
        // Destroying the instance without finishRecord abandons this recording.
        VoiceChat.destroyInstance();

        /* 新实例未初始化: 删除什么也不做. */
        VoiceChat fresh = VoiceChat.getInstance();
        assertNotSame(m_voiceChat, fresh);
        File kept = new File(m_voiceDir, "kept.wav");
        assertTrue(kept.createNewFile());
        // On an instance that is not initialized, deleteVoice and deleteAllVoice must leave the
        // file in place.
        fresh.deleteVoice(kept.getPath());
        fresh.deleteAllVoice();
        assertTrue(kept.exists());

        /* 再次初始化后, 录音只含新录的部分. */
        m_voiceChat = fresh;
        fresh.initialize(RuntimeEnvironment.getApplication(), m_listener);
        ResultListener.Result res = record(600, m_server.getUploadUrl());
        // 600 ms rounds up to "1". If the earlier 1.5 s had been kept, about 2.1 s in total would
        // give (185220 + 88199) / 88200 = "3".
        assertEquals(res.toString(), "1", res.m_json.getString("seconds"));
    }
}
