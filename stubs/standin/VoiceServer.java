package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Stand-in for the game's voice server, which is not part of VoiceChat.
 * Runs in-process on a free loopback port: a multipart POST to /upload stores its "voice" part and
 * answers 200 with the URL it serves that file at; a request to such a URL answers 200 with the
 * stored bytes; anything else is 404.
 */
public class VoiceServer
{
    private final HttpServer m_server; /*!< JDK的HTTP服务器. */
    private final Map<String, byte[]> m_voices = new ConcurrentHashMap<>(); /*!< URL -> 语音文件. */
    private volatile Map<String, String> m_fields = new HashMap<>(); /*!< 最近一次上传的表单字段. */

    public VoiceServer() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /** 上传地址. */
    public String getUploadUrl()
    {
        return (url("/upload"));
    }

    /** 该URL上保存的语音文件, 没有时为null. */
    public byte[] getVoice(String url)
    {
        return (m_voices.get(url));
    }

    /** 最近一次上传的表单字段(不含voice). */
    public Map<String, String> getFields()
    {
        return (m_fields);
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private String url(String path)
    {
        return ("http://" + m_server.getAddress().getHostString() + ":" + m_server.getAddress().getPort() + path);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");

        byte[] answer = m_voices.get(url(path));
        if (null == answer && "/upload".equals(path) && null != type && type.startsWith("multipart/form-data"))
        {
            answer = upload(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }

        if (null == answer)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /* 保存multipart中的voice部分, 返回其URL; 没有voice部分时返回null. */
    private byte[] upload(byte[] body, String boundary)
    {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] voice = null;
        for (String part : text.split(Pattern.quote("--" + boundary)))
        {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("; name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd)
            {
                continue;
            }
            String name = part.substring(nameAt + 8, part.indexOf('"', nameAt + 8));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if ("voice".equals(name))
            {
                voice = value.getBytes(StandardCharsets.ISO_8859_1);
            }
            else
            {
                fields.put(name, value);
            }
        }
        if (null == voice)
        {
            return (null);
        }

        String url = url("/voice/" + (m_voices.size() + 1) + ".wav");
        m_voices.put(url, voice);
        m_fields = fields;
        return (url.getBytes(StandardCharsets.UTF_8));
    }
}
