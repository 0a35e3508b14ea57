/** 语音聊天本地层.
 * VoiceDock 的本地方法: 录音数据缓存、WAV封装、上传(libcurl multipart POST)、
 * 下载到 cachePath/voice、删除语音文件.
 */
#include <jni.h>
#include <curl/curl.h>
#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

#include <cstdio>
#include <cstdint>
#include <mutex>
#include <string>
#include <vector>

/*************************** data member *****************************/
static std::mutex s_mutex; /*!< 保护以下全部数据. */
static jclass s_dockClass = nullptr; /*!< VoiceDock类的全局引用. */
static std::string s_voicePath; /*!< 语音文件目录, 为空表示未初始化. */
static int s_sampleRate = 0; /*!< 采样率. */
static int s_channelNum = 0; /*!< 通道数. */
static int s_bitPerSample = 0; /*!< 采样精度. */
static std::vector<char> s_recordData; /*!< 当前录音的PCM数据. */

/*************************** helpers *****************************/

/* jstring 转 std::string, null 为空串. */
static std::string _toString(JNIEnv *env, jstring str)
{
    if (nullptr == str)
    {
        return "";
    }
    const char *chars = env->GetStringUTFChars(str, nullptr);
    std::string res(chars);
    env->ReleaseStringUTFChars(str, chars);
    return res;
}

/* url(或本地路径)对应的本地文件路径: cachePath/voice/<最后一段>; 未初始化时为空. */
static std::string _localPath(const std::string &url)
{
    std::lock_guard<std::mutex> lock(s_mutex);
    if (s_voicePath.empty())
    {
        return "";
    }
    return s_voicePath + "/" + url.substr(url.find_last_of('/') + 1);
}

/* 调用 VoiceDock 的静态回调 name(String[, int]), str 为 null 时传 null; 销毁后不调用. */
static void _callBack(JNIEnv *env, const char *name, const char *signature, const char *str, int seconds)
{
    jclass dockClass;
    {
        std::lock_guard<std::mutex> lock(s_mutex);
        dockClass = (nullptr == s_dockClass) ? nullptr : (jclass)env->NewLocalRef(s_dockClass);
    }
    if (nullptr == dockClass)
    {
        return;
    }
    jvalue args[2];
    args[0].l = (nullptr == str) ? nullptr : env->NewStringUTF(str);
    args[1].i = seconds;
    env->CallStaticVoidMethodA(dockClass, env->GetStaticMethodID(dockClass, name, signature), args);
    env->DeleteLocalRef(dockClass);
}

/* 按小端序追加 bytes 个字节. */
static void _putLE(std::string &out, uint32_t value, int bytes)
{
    for (int i = 0; i < bytes; ++i)
    {
        out.push_back((char)((value >> (8 * i)) & 0xFF));
    }
}

/* curl 写回调: 追加到 std::string. */
static size_t _writeString(char *data, size_t size, size_t count, void *userData)
{
    ((std::string *)userData)->append(data, size * count);
    return size * count;
}

extern "C"
{

/*************************** native methods *****************************/

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_initializeJni(JNIEnv *env, jclass dockClass, jobject)
{
    std::lock_guard<std::mutex> lock(s_mutex);
    if (nullptr != s_dockClass)
    {
        env->DeleteGlobalRef(s_dockClass);
    }
    s_dockClass = (jclass)env->NewGlobalRef(dockClass);
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_initVoiceChat(JNIEnv *env, jclass,
        jstring cachePath, jint sampleRate, jint channelNum, jint bitPerSample)
{
    std::string voicePath = _toString(env, cachePath) + "/voice";
    mkdir(voicePath.c_str(), 0755);

    std::lock_guard<std::mutex> lock(s_mutex);
    s_voicePath = voicePath;
    s_sampleRate = sampleRate;
    s_channelNum = channelNum;
    s_bitPerSample = bitPerSample;
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_destroyVoiceChat(JNIEnv *env, jclass)
{
    std::lock_guard<std::mutex> lock(s_mutex);
    std::vector<char>().swap(s_recordData);
    s_voicePath.clear();
    if (nullptr != s_dockClass)
    {
        env->DeleteGlobalRef(s_dockClass);
        s_dockClass = nullptr;
    }
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_onRecord(JNIEnv *env, jclass, jbyteArray audioData, jint dataLen)
{
    if (dataLen <= 0 || nullptr == audioData)
    {
        return;
    }

    std::lock_guard<std::mutex> lock(s_mutex);
    if (s_voicePath.empty())
    {
        return;
    }
    size_t oldSize = s_recordData.size();
    s_recordData.resize(oldSize + dataLen);
    env->GetByteArrayRegion(audioData, 0, dataLen, (jbyte *)&s_recordData[oldSize]);
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_uploadVoice(JNIEnv *env, jclass, jstring url, jstring postData)
{
    /* 取走录音数据, 缓冲区留给下一次录音. */
    std::vector<char> pcm;
    std::string wav;
    uint32_t byteRate;
    {
        std::lock_guard<std::mutex> lock(s_mutex);
        if (s_voicePath.empty())
        {
            return;
        }
        pcm.swap(s_recordData);
        uint16_t blockAlign = s_channelNum * s_bitPerSample / 8;
        byteRate = s_sampleRate * blockAlign;

        /* 44字节的 RIFF/WAVE 头. */
        wav = "RIFF";
        _putLE(wav, 36 + pcm.size(), 4);
        wav += "WAVEfmt ";
        _putLE(wav, 16, 4);
        _putLE(wav, 1, 2);
        _putLE(wav, s_channelNum, 2);
        _putLE(wav, s_sampleRate, 4);
        _putLE(wav, byteRate, 4);
        _putLE(wav, blockAlign, 2);
        _putLE(wav, s_bitPerSample, 2);
        wav += "data";
        _putLE(wav, pcm.size(), 4);
    }
    wav.append(pcm.data(), pcm.size());

    std::string response;
    long httpCode = 0;
    if (!pcm.empty())
    {
        CURL *curl = curl_easy_init();
        curl_mime *form = curl_mime_init(curl);

        /* postData 的每个 key=value 作为表单字段. */
        std::string fields = _toString(env, postData);
        size_t begin = 0;
        while (begin < fields.size())
        {
            size_t end = fields.find('&', begin);
            if (std::string::npos == end)
            {
                end = fields.size();
            }
            std::string pair = fields.substr(begin, end - begin);
            size_t equal = pair.find('=');
            if (!pair.empty())
            {
                curl_mimepart *field = curl_mime_addpart(form);
                curl_mime_name(field, pair.substr(0, equal).c_str());
                curl_mime_data(field, (std::string::npos == equal) ? "" : pair.c_str() + equal + 1, CURL_ZERO_TERMINATED);
            }
            begin = end + 1;
        }

        curl_mimepart *voice = curl_mime_addpart(form);
        curl_mime_name(voice, "voice");
        curl_mime_filename(voice, "voice.wav");
        curl_mime_type(voice, "audio/wav");
        curl_mime_data(voice, wav.data(), wav.size());

        std::string uploadUrl = _toString(env, url);
        curl_easy_setopt(curl, CURLOPT_URL, uploadUrl.c_str());
        curl_easy_setopt(curl, CURLOPT_MIMEPOST, form);
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, _writeString);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, &response);
        if (CURLE_OK == curl_easy_perform(curl))
        {
            curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &httpCode);
        }
        curl_mime_free(form);
        curl_easy_cleanup(curl);
    }

    /* 去掉首尾空白, 即服务器上的语音地址. */
    size_t first = response.find_first_not_of(" \t\r\n");
    response = (std::string::npos == first) ? "" : response.substr(first, response.find_last_not_of(" \t\r\n") - first + 1);

    bool isOk = (200 == httpCode) && !response.empty();
    int seconds = isOk ? (int)((pcm.size() + byteRate - 1) / byteRate) : 0;
    _callBack(env, "onUploadVoice", "(Ljava/lang/String;I)V", isOk ? response.c_str() : nullptr, seconds);
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_downloadVoice(JNIEnv *env, jclass, jstring url, jstring postData)
{
    std::string voiceUrl = _toString(env, url);
    std::string path = _localPath(voiceUrl);
    if (path.empty())
    {
        return;
    }

    bool isOk = false;
    FILE *file = fopen(path.c_str(), "wb");
    if (nullptr != file)
    {
        std::string fields = _toString(env, postData);
        CURL *curl = curl_easy_init();
        curl_easy_setopt(curl, CURLOPT_URL, voiceUrl.c_str());
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, file);
        if (!fields.empty())
        {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, fields.c_str());
        }
        long httpCode = 0;
        if (CURLE_OK == curl_easy_perform(curl))
        {
            curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &httpCode);
        }
        curl_easy_cleanup(curl);
        isOk = (0 == fclose(file)) && (200 == httpCode);
        if (!isOk)
        {
            unlink(path.c_str());
        }
    }

    _callBack(env, "onDownloadVoice", "(Ljava/lang/String;)V", isOk ? path.c_str() : nullptr, 0);
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_deleteVoice(JNIEnv *env, jclass, jstring url)
{
    std::string path = _localPath(_toString(env, url));
    if (!path.empty())
    {
        unlink(path.c_str());
    }
}

JNIEXPORT void JNICALL Java_com_telrivia_voicechat_VoiceDock_deleteAllVoice(JNIEnv *, jclass)
{
    /* 目录路径以'/'结尾; "." 与 ".." 不是文件, unlink 不会删除. */
    std::string voicePath = _localPath("");
    DIR *dir = voicePath.empty() ? nullptr : opendir(voicePath.c_str());
    if (nullptr == dir)
    {
        return;
    }
    for (struct dirent *entry = readdir(dir); nullptr != entry; entry = readdir(dir))
    {
        unlink((voicePath + entry->d_name).c_str());
    }
    closedir(dir);
}

}
