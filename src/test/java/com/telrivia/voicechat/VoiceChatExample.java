package com.telrivia.voicechat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ToneMicrophone;
import standin.VoiceServer;

/** 示例: 像游戏一样使用VoiceChat. 运行: mvn test -Dtest=VoiceChatExample
 * 以voice server的替身和麦克风替身(音调)代替游戏服务器与设备.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatExample
{
    @Test
    public void run() throws Exception
    {
        // Installed before any VoiceChat call, so an AudioRecord created afterwards reads the
        // tone.
        ToneMicrophone.install();
        VoiceServer server = new VoiceServer();
        ResultListener listener = new ResultListener();
        VoiceChat voiceChat = VoiceChat.getInstance();

        voiceChat.initialize(RuntimeEnvironment.getApplication(), listener);
        voiceChat.startRecord();
        System.out.println("startRecord    -> " + listener.next());

        // Sleeping while recording gives the upload about two seconds of audio.
        Thread.sleep(2000);
        voiceChat.finishRecord(server.getUploadUrl(), "uid=7&room=lobby");
        ResultListener.Result uploaded = listener.next();
        System.out.println("finishRecord   -> " + uploaded);

        // The upload result's url is the server URL. The download result's url, used below, is the
        // local file path.
        String url = uploaded.m_json.getString("url");
        voiceChat.downloadVoice(url, "");
        ResultListener.Result downloaded = listener.next();
        System.out.println("downloadVoice  -> " + downloaded);

        File file = new File(downloaded.m_json.getString("url"));
        System.out.println("file exists: " + file.exists());
        // deleteVoice takes the remote URL, not the local path. The exists() print shows whether
        // the local copy is gone.
        voiceChat.deleteVoice(url);
        System.out.println("deleteVoice    -> file exists: " + file.exists());

        // Downloading once more gives deleteAllVoice a file to remove. The printed count is what
        // is left in that folder.
        voiceChat.downloadVoice(url, "");
        System.out.println("downloadVoice  -> " + listener.next());
        voiceChat.deleteAllVoice();
        System.out.println("deleteAllVoice -> files left in " + file.getParent() + ": "
                + file.getParentFile().list().length);

        VoiceChat.destroyInstance();
        // After destroyInstance, getInstance returns a different object, so this prints true.
        System.out.println("destroyInstance -> new instance: " + (VoiceChat.getInstance() != voiceChat));
        server.stop();
    }
}
