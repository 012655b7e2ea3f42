/*
 * Opens a WebSocket speech-recognition session and turns the server's JSON messages into listener
 * callbacks. websocketConnect builds a sorted parameter map, signs the derived query string
 * through the credential provider and connects with the shared OkHttpClient. Slice results are
 * stored by server index and their arrival order is kept, so that allAudioRecognizeResult can join
 * the latest text of each index when a final message arrives or a silence timeout fires.
 * readyDisConnectWebsocket sets isEnd, which makes the listener drop later connection errors and
 * close a socket that opens too late; disConnectWebsocket closes an open socket.
 */
package com.tencent.aai.task;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.aai.audio.AudioRecognizer;
import com.tencent.aai.audio.common.VoiceIdFactory;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.type.AudioRecognizeTemplate;
import com.tencent.aai.model.type.ServerProtocol;
import com.tencent.aai.task.config.UserConfig;
import com.tencent.aai.task.config.UserInfo;
import com.tencent.aai.task.model.AudioRecognizeTask;
import com.tencent.cloud.qcloudasrsdk.network.QCloudServiceTimeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketTaskManager {
    private static final Logger logger = LoggerFactory.getLogger(WebsocketTaskManager.class);
    private final Context context;
    /**
     * Static, yet the constructor assigns it, so the client of the most recently built manager is
     * the one every instance uses.
     */
    private static OkHttpClient okHttpClient;
    private UserInfo userInfo;
    private UserConfig userConfig;
    private AudioRecognizeTask mAudioRecognizeTask;
    private AudioRecognizeResultListener mAudioRecognizeResultListener;

    private final AbsCredentialProvider credentialProvider;


    /**
     * Every collaborator comes from the caller; only the two result maps are created here, and
     * they start empty.
     */
    public WebsocketTaskManager(Context context, UserInfo userInfo, OkHttpClient okHttpClient,
                                UserConfig userConfig, AudioRecognizeTask audioRecognizeTask,
                                AudioRecognizer audioRecognizer,
                                AudioRecognizeResultListener audioRecognizeResultListener,
                                AbsCredentialProvider credentialProvider) {
        this.context = context;
        this.userInfo = userInfo;
        this.okHttpClient = okHttpClient;
        this.userConfig = userConfig;
        this.mAudioRecognizeTask = audioRecognizeTask;
        this.mAudioRecognizer = audioRecognizer;
        this.mAudioRecognizeResultListener = audioRecognizeResultListener;
        this.credentialProvider = credentialProvider;
        recognizeResult = new HashMap<>();
        orderVoiceIdMap = new HashMap<>();
    }

    /**
     * Stays null until onOpen accepts a connection, so close calls made before that point do
     * nothing.
     */
    private WebSocket mSocket;
    /**
     * Set only by readyDisConnectWebsocket; once true, failure callbacks no longer report errors
     * and a socket that opens afterwards is closed at once.
     */
    private boolean isEnd = false;
    /**
     * Maps a slice index, as a string, to the latest result received for it; a later message with
     * the same index replaces the earlier one.
     */
    private Map<String, AudioRecognizeResult> recognizeResult;
    /**
     * Maps a slice index to the order in which that index first arrived, e.g. indices 0, 1, 0, 2
     * give {0→0, 1→1, 2→2}.
     */
    private Map<String, String> orderVoiceIdMap;
    private AudioRecognizer mAudioRecognizer;
    private int audioFlowSilenceTimeout;
    /**
     * websocket协议
     */
    public void websocketConnect(AudioRecognizeRequest audioRecognizeRequest) {
        // 初始化数据
        audioFlowSilenceTimeout = 0;
        // Resets the silence window so that an earlier session's timestamps cannot trigger a
        // timeout in this one.
        current_silent_time = 0;
        last_silent_time = 0;
        isFirstSilent = true;
        // 获取时间戳
        long timestamp = System.currentTimeMillis();
        // The voice id comes from the local clock, while the signed timestamp fields come from the
        // request's own timestamp.
        String voiceId = VoiceIdFactory.voiceId(timestamp);
        Map<String, String> parameters = buildWebsocketParameters(voiceId, audioRecognizeRequest);
        String url = buildServerUrl(parameters);
        // 日志中不输出带签名的查询参数
        String logUrl = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;

        AAILogger.info(logger, logUrl);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // A temporary credential token travels as a header and is not part of the signed query.
        if (userInfo.getToken() != null) {
            builder.header("X-TC-Token", userInfo.getToken());  //req临时密钥
        }
        Request httpRequest = builder.build();
        AAILogger.info(logger, "prepare send websocket connect." + logUrl);

        // Every callback below runs on OkHttp's threads, not on the caller's thread, and shares
        // this manager's fields with the public methods.
        okHttpClient.newWebSocket(httpRequest, new WebSocketListener() {

            @Override
            public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
                super.onClosed(webSocket, code, reason);
                AAILogger.info(logger, "WebSocketListener onClosed" + reason);
            }

            @Override
            public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
                super.onClosing(webSocket, code, reason);
                AAILogger.info(logger, "WebSocketListener onClosing" + reason);
            }

            @Override
            public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
                super.onFailure(webSocket, t, response);
                // Both the response branch and the throwable branch can fire for one failure,
                // giving codes -210 and -211 in turn; either is reported only while isEnd is
                // false.
                if (null != response && !isEnd) {
                    AAILogger.info(logger, "WebSocketListener onFailure" + response.message());
                    if (null != mAudioRecognizeResultListener)
                        mAudioRecognizeResultListener.onFailure(null, new ClientException(-210, response.message()), null);
                }
                if (null != t && !isEnd) {
                    AAILogger.info(logger, "WebSocketListener onFailure throwable" + t.getLocalizedMessage());
                    if (null != mAudioRecognizeResultListener)
                        mAudioRecognizeResultListener.onFailure(null, new ClientException(-211, t.getLocalizedMessage()), null);
                }
                //连接失败时结束识别任务
                mAudioRecognizeTask.cancel();
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                super.onMessage(webSocket, text);
                AAILogger.info(logger, "WebSocketListener onMessage String" + text);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // getInt and getString throw when a field is missing, so a message without
                    // code or message falls into the JSONException handler and is ignored.
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");
                    // The final flag is checked before code, so a final message reports the joined
                    // text and closes the socket whatever its code is.
                    if (jsonObject.has("final")) {
                        String finalKey = jsonObject.getString("final");
                        if (TextUtils.equals(finalKey, "1")) {
                            if (null != mAudioRecognizeResultListener)
                                mAudioRecognizeResultListener.onSuccess(audioRecognizeRequest, allAudioRecognizeResult());
                            disConnectWebsocket();
                            return;
                        }
                    }
                    if (code == 0) {
                        if (jsonObject.has("voice_id")) {
                            String voice_id = jsonObject.getString("voice_id");
                            JSONObject result = jsonObject.getJSONObject("result");
                            String reg_text = result.getString("voice_text_str");
                            // An empty voice_text_str marks the slice as silence, which drives the
                            // timeout logic in calculateSilenceTimeOutStop.
                            boolean silence = TextUtils.isEmpty(reg_text);
                            int slice_type = result.getInt("slice_type");
                            int index = result.getInt("index");
                            AudioRecognizeResult audioRecognizeResult = new AudioRecognizeResult(voice_id, index, reg_text, code, message, "", silence, slice_type, index);
                            // The index serves both as the sequence number and as the map key, so
                            // repeated partial results for a segment keep only the newest text.
                            recognizeResult.put(index + "", audioRecognizeResult);
                            if (null != mAudioRecognizeResultListener) {
                                //slice_type 为 2 时表示一段识别完成
                                mAudioRecognizeResultListener.onSliceSuccess(null, audioRecognizeResult, audioRecognizeResult.getIndex());
                                if (slice_type == 2) {
                                    mAudioRecognizeResultListener.onSegmentSuccess(null, audioRecognizeResult, audioRecognizeResult.getIndex());
                                }
                            }
                            //根据静音时间判断录音结果
                            calculateSilenceTimeOutStop(audioRecognizeResult, audioRecognizeRequest);
                            // Only the first appearance of an index gets an order slot; the slot
                            // number is the map size before insertion, which yields 0, 1, 2 and so
                            // on.
                            if (!orderVoiceIdMap.containsKey(index + "")) {
                                orderVoiceIdMap.put(index + "", orderVoiceIdMap.size() + ""); //按顺序存放index，用于拼接识别结果
                            }
                        }
                    } else {
                        if (null != mAudioRecognizeResultListener) {
                            // A nonzero code reports a ServerException and ends the task; both
                            // happen only when a listener is set.
                            mAudioRecognizeResultListener.onFailure(null, null, new ServerException(code, message));
                            mAudioRecognizeTask.cancel();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed message is only printed, and the session continues.
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are only logged; recognition results are expected as text frames.
                AAILogger.info(logger, "WebSocketListener onMessage ByteString" + bytes.utf8());
            }

            @Override
            public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                super.onOpen(webSocket, response);
                //识别已停止时关闭刚建立的连接
                if (isEnd) {
                    AAILogger.warn(logger, "recognition is stopped before socket open");
                    webSocket.close(4102, "recognition is stopped before socket open");
                } else {
                    // The open socket is handed to the recognition task, presumably so the task
                    // can send audio on it.
                    mSocket = webSocket;
                    mAudioRecognizeTask.setSocket(mSocket);
                    AAILogger.info(logger, "WebSocketListener onOpen" + response.message());
                }
            }
        });
    }

    /**
     * 断开连接
     */
    public void disConnectWebsocket() {
        // Close code 4101 is used both here and for a silence-timeout stop; 4102 marks a
        // connection that opened after recognition had already stopped.
        if (mSocket != null) {
            mSocket.close(4101, "user cancel recognize");
            AAILogger.info(logger, "disConnectWebsocket socket is close");
        }
    }

    /**
     * 准备关闭websocket
     */
    public void readyDisConnectWebsocket() {
        // The task is told about the end before isEnd is set, and the socket itself is left open;
        // disConnectWebsocket closes it when the final message arrives.
        mAudioRecognizeTask.setEnd(1);
        isEnd = true;
    }

    /**
     * 拼接所有的文本记录
     */
    private String allAudioRecognizeResult() {
        StringBuilder stringBuilder = new StringBuilder();
        // The array is sized by the number of distinct indices, and each order value from 0 to
        // size−1 appears exactly once, which fills every slot.
        String[] voiceArray = new String[orderVoiceIdMap.size()];
        for (Iterator<Map.Entry<String, String>> it = orderVoiceIdMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> item = it.next();
            // Inverts the order map: position k holds the index that arrived k-th, e.g. {5→0, 6→1}
            // gives ["5", "6"].
            voiceArray[Integer.parseInt(item.getValue())] = item.getKey();
        }
        for (int i = 0; i < voiceArray.length; i++) {
            // Appends the newest text stored for each index in arrival order, so the output
            // follows when segments first appeared rather than the numeric value of the index.
            stringBuilder.append(recognizeResult.get(voiceArray[i]).getText());
        }
        return stringBuilder.toString();
    }

    private long current_silent_time = 0;
    private long last_silent_time = 0;
    private boolean isFirstSilent = true;

    /**
     * 计算静音时长，判断是否停止录音
     */
    private void calculateSilenceTimeOutStop(AudioRecognizeResult result, AudioRecognizeRequest audioRecognizeRequest) {
        // The window starts at the first silent slice after speech and ends at the latest silent
        // slice, both measured in milliseconds from System.currentTimeMillis.
        if (result.getSilence()) {
            //记录时间
            last_silent_time = System.currentTimeMillis();
            // Only the first silent slice in a run sets the window start; later silent slices only
            // move last_silent_time forward.
            if (isFirstSilent){
                current_silent_time = System.currentTimeMillis();
                isFirstSilent = false;
            }
            AAILogger.info(logger, "current_silent_time=== " + current_silent_time);

            //静音超时后停止录音并回调结果
            if (mAudioRecognizer.getSilentDetectTimeOut()) {
                AAILogger.info(logger, "静音检测 enableSilentDetect 开关=== " + mAudioRecognizer.getSilentDetectTimeOut());
                audioFlowSilenceTimeout = mAudioRecognizer.getAudioFlowSilenceTimeOut();
                AAILogger.info(logger, "audioFlowSilenceTimeout=== " + audioFlowSilenceTimeout);

                // Example: silence first seen at 1000 and again at 4000 with a timeout of 3000
                // gives 4000−1000 = 3000 ≥ 3000, so the task is cancelled and the joined text is
                // reported.
                if (last_silent_time - current_silent_time >= audioFlowSilenceTimeout) {
                    AAILogger.info(logger, "last_silent_time-current_silent_time === " + (last_silent_time - current_silent_time));
                    mAudioRecognizeTask.cancel();
                    if (null != mAudioRecognizeResultListener) {
                        mAudioRecognizeResultListener.onSuccess(audioRecognizeRequest, allAudioRecognizeResult());
                    }
                    // The socket is closed here only for the WSS protocol; for other protocols
                    // only the task is cancelled.
                    if(userConfig.getServerProtocol() == ServerProtocol.ServerProtocolWSS && mSocket != null){
                        mSocket.close(4101, "user stop recognize");
                    }
                }
            }
        } else {
            //有声，然后静音，需要重新计算 current_silent_time 静音区间时间戳
            isFirstSilent = true;
            AAILogger.info(logger, "current_silent_time=== " + current_silent_time);
        }

    }

    //创建serverURL
    public String buildServerUrl(Map<String, String> parameters) {
        String serverProtocol = userConfig.getServerProtocol().getValue();
        // The base URL is the protocol prefix, the host and the path; it is returned unchanged
        // when there are no parameters or when encoding the signature fails.
        String serverUrl = String.format(Locale.CHINESE, "%s%s%s", serverProtocol, "asr.cloud.tencent.com", "/asr/v2/");
        String paramToQueryString = paramToQueryString(parameters);

        if (!TextUtils.isEmpty(paramToQueryString)) {
            // The string passed for signing is the host, path, appid and the same sorted query
            // string that goes into the URL, so both must be built from a single
            // paramToQueryString result.
            String requestStr = String.format(Locale.CHINESE, "%s%s%s?%s", "asr.cloud.tencent.com", "/asr/v2/",
                   userInfo.getAppid(), paramToQueryString);

            try {
                // The signature is URL-encoded because it is appended as a query value; the other
                // parameters are appended as they are.
                String signature = URLEncoder.encode(credentialProvider.getAudioRecognizeSign(requestStr),"UTF-8");
                serverUrl = serverUrl + userInfo.getAppid() + "?"
                        + paramToQueryString
                        + "&signature="
                        + signature;
            } catch (UnsupportedEncodingException e) {
                // When this fails, the listener gets a REQUEST_PARA_ERROR, but the caller still
                // receives the bare base URL and connects with it.
                if (null != mAudioRecognizeResultListener)
                    mAudioRecognizeResultListener.onFailure(null, new ClientException(ClientExceptionType.REQUEST_PARA_ERROR), null);
                e.printStackTrace();
            }
        }
        return serverUrl;
    }

    /**
     * 收集请求的参数，如果需要修改请求参数，在这里
     */
    private Map<String, String> buildWebsocketParameters(String voiceId, AudioRecognizeRequest audioRecognizeRequest) {
        AudioRecognizeTemplate template = audioRecognizeRequest.getCustomTemplate();
        // A TreeMap keeps the keys in alphabetical order, so the query string, and the text that
        // gets signed, come out the same for the same parameters.
        Map<String, String> queryMap = new TreeMap<>();
        queryMap.put("secretid", userInfo.getSecretId());
        queryMap.put("engine_model_type", String.valueOf(template.getEngineModelType()));
        queryMap.put("voice_id", voiceId);
        // 时间戳加上与服务器的时间差
        queryMap.put("timestamp", String.valueOf((audioRecognizeRequest.getTimestamp() + QCloudServiceTimeManager.getInstance().getDiffTime())));
        // expired is the same base value as timestamp plus 3600 in its units, so the two fields
        // always differ by exactly 3600.
        queryMap.put("expired", String.valueOf((audioRecognizeRequest.getTimestamp() + 3600L + QCloudServiceTimeManager.getInstance().getDiffTime())));
        // nonce reuses the timestamp value rather than a separate random number.
        queryMap.put("nonce", String.valueOf((audioRecognizeRequest.getTimestamp() + QCloudServiceTimeManager.getInstance().getDiffTime())));
        queryMap.put("needvad", String.valueOf(audioRecognizeRequest.getNeedvad()));
        queryMap.put("filter_dirty", String.valueOf(audioRecognizeRequest.getFilter_dirty()));
        queryMap.put("filter_modal", String.valueOf(audioRecognizeRequest.getFilter_modal()));
        queryMap.put("filter_punc", String.valueOf(audioRecognizeRequest.getFilter_punc()));
        queryMap.put("convert_num_mode", audioRecognizeRequest.getConvert_num_mode()+"");
        // A vad_silence_time of zero means the parameter is left out, and the server uses its own
        // default.
        if(audioRecognizeRequest.getVad_silence_time()!=0){
            queryMap.put("vad_silence_time", String.valueOf(audioRecognizeRequest.getVad_silence_time()));
        }
        // The hotword id is sent only when it is non-empty; a null id is treated as empty by
        // TextUtils.isEmpty.
        if(!TextUtils.isEmpty(audioRecognizeRequest.getHotWordId())){
            queryMap.put("hotword_id", audioRecognizeRequest.getHotWordId());
        }
        return queryMap;
    }

    /**
     * 拼接query
     */
    private String  paramToQueryString(Map<String, String> parameter) {
        // Returns null rather than an empty string, and buildServerUrl checks for this with
        // TextUtils.isEmpty.
        if (null == parameter || parameter.isEmpty()) {
            return null;
        }

        StringBuilder paramString = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : parameter.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The separator is placed before every entry except the first, e.g. {a=1, b=2} gives
            // "a=1&b=2" with no trailing ampersand.
            if (!isFirst) {
                paramString.append("&");
            }
            paramString.append(key).append("=").append(value);
            isFirst = false;
        }
        return paramString.toString();
    }

}
