/*
 * One instance per JVM listens on fixed ports 80 and 443 and routes every request through dispatch
 * by path; tests may replace the https dispatcher and must restore it. HTTP slices share per-voice
 * state in voices under the object's monitor: each slice adds its voiced samples and seq, and the
 * end slice waits for earlier seqs through wait and notifyAll. Each WebSocket connection keeps its
 * own sentence state in a Stream, while synthesis and statistics answers depend only on the
 * request at hand.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.xiph.speex.SpeexDecoder;

/**
 * Stand-in for the speech services, in-process: the real-time recognition service's HTTP slice
 * endpoint (asr.cloud.tencent.com/asr/v1/) and the statistics endpoints (aaistats.qcloud.com) on
 * port 80, and its WebSocket endpoint (wss://asr.cloud.tencent.com/asr/v2/) and the speech synthesis
 * service (https://tts.tencentcloudapi.com/) on port 443 with TLS (stubs/standin.p12), of 127.0.0.1,
 * which stubs/hosts maps those names to. Every answer is computed from the request: a text is the
 * voiced length of its voice or sentence so far, measured on the decoded audio; synthesized audio is
 * a tone of 100 ms for each character of the text.
 */
public class StandInServer extends okhttp3.mockwebserver.Dispatcher {

    /** Mean absolute amplitude from which a 20 ms frame counts as voiced. */
    private static final int VOICED_LEVEL = 500;
    private static final String[] REQUIRED = {"appid", "secretid", "voice_id", "seq", "end", "timestamp", "expired", "nonce"};

    private static StandInServer instance;

    public final MockWebServer http = new MockWebServer();
    public final MockWebServer https = new MockWebServer();
    private final Map<String, Voice> voices = new HashMap<>();

    /** What the server knows of one voice: the seqs received, voiced samples so far, its cookie. */
    private static class Voice {
        final Set<Integer> seqs = new HashSet<>();
        int voicedSamples;
        final String cookie;

        Voice(String voiceId) {
            cookie = "voice_session=" + Integer.toHexString(voiceId.hashCode());
        }
    }

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            StandInServer server = new StandInServer();
            server.http.setDispatcher(server);
            server.http.start(InetAddress.getByName("127.0.0.1"), 80);
            server.https.setDispatcher(server);
            server.https.useHttps(tls().getSocketFactory(), false);
            server.https.start(InetAddress.getByName("127.0.0.1"), 443);
            instance = server;
        }
        return instance;
    }

    /** The TLS context of stubs/standin.p12 (its path and password come as system properties). */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("standin.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        if (path.startsWith("/asr/v2/")) {
            return new MockResponse().withWebSocketUpgrade(new Stream(request.getRequestUrl()));
        }
        if (path.startsWith("/asr/v1/")) {
            return slice(request);
        }
        if (path.equals("/") && "POST".equals(request.getMethod())) {
            return textToVoice(request);
        }
        if (path.equals("/realtime_asr_log") || path.equals("/onesentence_asr_log") || path.equals("/sdk_common")) {
            return statistics(path, request);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("message", message);
        return body;
    }

    private MockResponse slice(RecordedRequest request) throws InterruptedException {
        HttpUrl url = request.getRequestUrl();
        for (String name : REQUIRED) {
            String value = url.queryParameter(name);
            if (value == null || value.isEmpty()) {
                return json(error(4, "missing parameter " + name));
            }
        }
        if (url.queryParameter("template_name") == null && url.queryParameter("engine_model_type") == null) {
            return json(error(4, "missing parameter engine_model_type"));
        }
        if (!url.encodedPath().equals("/asr/v1/" + url.queryParameter("appid"))) {
            return json(error(4, "appid does not match the path"));
        }
        String voiceId = url.queryParameter("voice_id");
        int seq = Integer.parseInt(url.queryParameter("seq"));
        boolean end = "1".equals(url.queryParameter("end"));
        short[] pcm;
        try {
            pcm = decode(request.getBody().clone().readByteArray());
        } catch (StreamCorruptedException | RuntimeException e) {
            return json(error(5, "audio cannot be decoded"));
        }
        Voice voice;
        synchronized (this) {
            voice = voices.get(voiceId);
            String authorization = request.getHeader("Authorization");
            boolean hasCookie = voice != null && voice.cookie.equals(request.getHeader("Cookie"));
            // Only the presence of an Authorization header, or the voice's own cookie, is checked,
            // never the signature in it, whereas the real recognition service verifies the
            // signature.
            if ((authorization == null || authorization.isEmpty()) && !hasCookie) {
                return json(error(107, "authorization failed"));
            }
            if (voice == null) {
                voice = new Voice(voiceId);
                voices.put(voiceId, voice);
            }
            voice.voicedSamples += voicedSamples(pcm);
            voice.seqs.add(seq);
            // The end slice answers for the whole voice, so it waits (a while at most) for the
            // slices before it that are still on their way.
            for (int i = 0; end && voice.seqs.size() < seq + 1 && i < 50; i++) {
                wait(100);
            }
            notifyAll();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("slice_type", end ? 2 : 1);
        result.put("index", 0);
        result.put("voice_text_str", voice.voicedSamples == 0 ? ""
                : String.format(Locale.US, "%.1fs", voice.voicedSamples / 16000.0));
        Map<String, Object> body = error(0, "success");
        body.put("voice_id", voiceId);
        body.put("seq", seq);
        body.put("result_list", new Object[]{result});
        return json(body).setHeader("Set-Cookie", voice.cookie);
    }

    /**
     * One WebSocket recognition: each binary frame is answered with the text of the current
     * sentence; a sentence ends at a silent frame after voiced audio; {"type":"end"} is answered
     * with final 1, and the socket is closed.
     */
    private static class Stream extends WebSocketListener {
        private final HttpUrl url;
        private int index;
        private int voicedSamples;

        Stream(HttpUrl url) {
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Only the presence of these parameters is checked; the signature value is never
            // verified, unlike the real service.
            for (String name : new String[]{"secretid", "voice_id", "timestamp", "expired", "nonce", "engine_model_type", "signature"}) {
                String value = url.queryParameter(name);
                if (value == null || value.isEmpty()) {
                    webSocket.send(new Gson().toJson(error(4, "missing parameter " + name)));
                    webSocket.close(1000, "refused");
                    return;
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Map<String, Object> body = error(0, "success");
            try {
                int voiced = voicedSamples(decode(bytes.toByteArray()));
                Map<String, Object> result = new HashMap<>();
                boolean sentenceEnd = voiced == 0 && voicedSamples > 0;
                voicedSamples += voiced;
                result.put("slice_type", sentenceEnd ? 2 : 1);
                result.put("index", index);
                result.put("voice_text_str", voicedSamples == 0 ? ""
                        : String.format(Locale.US, "%.1fs", voicedSamples / 16000.0));
                body.put("voice_id", url.queryParameter("voice_id"));
                body.put("result", result);
                if (sentenceEnd) {
                    index++;
                    voicedSamples = 0;
                }
            } catch (StreamCorruptedException | RuntimeException e) {
                body = error(5, "audio cannot be decoded");
            }
            webSocket.send(new Gson().toJson(body));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if ("end".equals(JsonParser.parseString(text).getAsJsonObject().get("type").getAsString())) {
                Map<String, Object> body = error(0, "success");
                body.put("voice_id", url.queryParameter("voice_id"));
                body.put("final", 1);
                webSocket.send(new Gson().toJson(body));
                webSocket.close(1000, "final");
            }
        }
    }

    /** TextToVoice: 16 kHz PCM of a 100 ms tone per character (its pitch from the character). */
    private MockResponse textToVoice(RecordedRequest request) {
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8());
        Map<String, Object> response = new HashMap<>();
        // Presence only: this stub never verifies Signature or Timestamp, whereas the real
        // synthesis API rejects a wrong signature or a stale timestamp.
        for (String name : new String[]{"Action", "Version", "Timestamp", "Nonce", "SecretId", "Text", "SessionId", "Signature"}) {
            String value = form.queryParameter(name);
            if (value == null || value.isEmpty()) {
                Map<String, Object> error = new HashMap<>();
                error.put("Code", "MissingParameter");
                error.put("Message", "The parameter " + name + " is missing.");
                response.put("Error", error);
                return json(Collections.singletonMap("Response", response));
            }
        }
        String text = form.queryParameter("Text");
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * 3200).order(ByteOrder.LITTLE_ENDIAN);
        for (int c = 0; c < text.length(); c++) {
            double frequency = 300 + (text.charAt(c) % 20) * 30;
            for (int i = 0; i < 1600; i++) {
                pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * frequency * i / 16000)));
            }
        }
        response.put("Audio", Base64.getEncoder().encodeToString(pcm.array()));
        response.put("SessionId", form.queryParameter("SessionId"));
        response.put("RequestId", UUID.randomUUID().toString());
        return json(Collections.singletonMap("Response", response));
    }

    /** Decodes the framing of TRSpeexEncoder: a length byte, then that many bytes of Speex. */
    static short[] decode(byte[] body) throws StreamCorruptedException {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(1, 16000, 1, false);
        ByteBuffer pcm = ByteBuffer.allocate(body.length * 640).order(ByteOrder.LITTLE_ENDIAN);
        byte[] frame = new byte[640];
        for (int offset = 0; offset < body.length; ) {
            int size = body[offset] & 0xFF;
            decoder.processData(body, offset + 1, size);
            pcm.put(frame, 0, decoder.getProcessedData(frame, 0));
            offset += 1 + size;
        }
        pcm.flip();
        short[] samples = new short[pcm.remaining() / 2];
        pcm.asShortBuffer().get(samples);
        return samples;
    }

    /** Samples in 20 ms frames whose mean absolute amplitude reaches VOICED_LEVEL. */
    static int voicedSamples(short[] pcm) {
        int voiced = 0;
        for (int start = 0; start < pcm.length; start += 320) {
            int end = Math.min(start + 320, pcm.length);
            long sum = 0;
            for (int i = start; i < end; i++) {
                sum += Math.abs(pcm[i]);
            }
            if (sum / (end - start) >= VOICED_LEVEL) {
                voiced += end - start;
            }
        }
        return voiced;
    }

    /** {"code":1} when the form field data is the JSON the statistics controller sends. */
    private MockResponse statistics(String path, RecordedRequest request) {
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8());
        String data = form.queryParameter("data");
        int code = 2;
        try {
            JsonObject object = JsonParser.parseString(data).getAsJsonObject();
            boolean valid = path.equals("/sdk_common")
                    ? object.has("appid") && object.has("did")
                    : object.has("appid") && object.get("records").isJsonArray();
            code = valid ? 1 : 2;
        } catch (RuntimeException e) {
            code = 3;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        return json(body);
    }
}
