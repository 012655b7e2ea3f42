/*
 * Turns a long text into speech one line at a time: it calls a cloud text-to-speech API and hands
 * the returned audio to a QCloudMediaPlayer. The service registers itself as the player's
 * callback. Each time the player reports start, resume or next, doPlayNext takes the following
 * line from AudioText, signs the request with HMAC-SHA1, posts it asynchronously with OkHttp and
 * enqueues the audio buffer it gets back. The volatile stopFlag and pauseFlag are read from caller
 * threads, OkHttp callback threads and player callbacks, and they gate every new request. Player
 * events are passed on to the caller's QCloudPlayerCallback, and end of text is reported only when
 * the last line is reached.
 */
package com.tencent.qcloudtts.LongTextTTS.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tencent.qcloudtts.LongTextTTS.AudioText;
import com.tencent.qcloudtts.LongTextTTS.TtsAudio;
import com.tencent.qcloudtts.LongTextTTS.TtsRequest;
import com.tencent.qcloudtts.VoiceErrorCode;
import com.tencent.qcloudtts.callback.QCloudPlayerCallback;
import com.tencent.qcloudtts.callback.TtsExceptionHandler;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.utils.NetworkUtils;
import com.tencent.utils.TLog;
import com.tencent.utils.UserConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class QCloudMediaService implements QCloudPlayerCallback {
    private static final String TAG = "LongTextTtsActivity";
    private Context context;
    private static final String HMAC_SHA1 = "HmacSHA1";
    /**
     * The player receives this service as its callback, so its events come back into the onTTSPlay
     * methods below and drive the fetching of the next line.
     */
    private volatile QCloudMediaPlayer qCloudMediaPlayer = null;
    private AudioText audioText;
    private TtsExceptionHandler ttsExceptionHandler;
    private UserConfig userConfig;
    private QCloudPlayerCallback playerCallback;
    private OkHttpClient httpClient;
    /**
     * Once set, stopFlag is only cleared by the constructor, so a stopped service ignores resume
     * and fetches no more lines; a new instance is needed to play again.
     */
    private volatile boolean stopFlag = false;
    private volatile boolean pauseFlag = false;

    public QCloudMediaService(String text, QCloudPlayerCallback qCloudPlayerCallback, TtsExceptionHandler ttsExceptionHandler, UserConfig userConfig){
        playerCallback = qCloudPlayerCallback;
        this.ttsExceptionHandler = ttsExceptionHandler;
        this.userConfig = userConfig;
        audioText = new AudioText(filterEmoji(text, " "));

        if (qCloudMediaPlayer == null){
            qCloudMediaPlayer = new QCloudMediaPlayer();
            qCloudMediaPlayer.setCallback(this);
        }
        if (httpClient == null){
            // These are short timeouts (5 s connect, 3 s read), so a slow response fails fast
            // through onFailure, which doPlayNext handles by skipping ahead when the network is
            // up.
            httpClient = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(3000, TimeUnit.MILLISECONDS).build();

        }
        stopFlag = false;
        pauseFlag = false;
    }

    public QCloudMediaService(Context context, String text, QCloudPlayerCallback qCloudPlayerCallback, TtsExceptionHandler ttsExceptionHandler, UserConfig userConfig){
        // The context is assigned after delegation; the other constructor leaves it null, and
        // doPlayNext passes it straight to NetworkUtils.
        this(text, qCloudPlayerCallback, ttsExceptionHandler, userConfig);
        this.context = context;
    }
    private String filterEmoji(String source, String replacement)
    {
        if (!TextUtils.isEmpty(source))
        {
            // The class covers supplementary code points (U+10000 to U+10FFFF, where most emoji
            // live) and any lone surrogate. Each match becomes one replacement, so "a😀b" becomes
            // "a b".
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", replacement);
        }
        else
        {
            return source;
        }
    }
    public void doPlayNext(){
        // Pausing or stopping stops the prefetch chain here, because postTTSRequest is only
        // reached through this method.
        if (!stopFlag && !pauseFlag){
            final String networkType = NetworkUtils.getNetworkTypeDesc(context);
            android.util.Log.d("tts", "networkType:" + networkType);
            if (NetworkUtils.isNetworkAvailable(context)){
                final String text = audioText.nextLine();
                // An empty or null line ends the chain quietly: no request is sent and no callback
                // fires.
                if (text == null || text.length() == 0) return;
                android.util.Log.d("tts", "onPlay:" + text);
                postTTSRequest(text);
            } else {
                // Losing the network turns into a pause, so playback needs resumePlay to continue
                // after the connection returns.
                pausePlay();
            }

        }
    }

    private void postTTSRequest(final String text){
        try {
            android.util.Log.d("tts", "onPlay:" + text);
            TtsRequest ttsRequest = new TtsRequest();
            ttsRequest.setText(text);
            ttsRequest.setVoiceType(userConfig.getVoiceType());
            ttsRequest.setVolume(userConfig.getVolume());
            ttsRequest.setPrimaryLanguage(userConfig.getLanguage());
            ttsRequest.setSpeed(userConfig.getSpeed());
            ttsRequest.setProjectId(userConfig.getProjectId());
            ttsRequest.setSecretId(userConfig.getSecretId());
            if (null != userConfig.getToken()) {
                ttsRequest.setToken(userConfig.getToken());
            }
            // The signature covers the parameter map from toParams; obtainAudio calls toParams
            // again and adds Signature, so both calls must yield the same entries for the
            // signature to match.
            final String sign = generateSign(ttsRequest.toParams());
            if (sign == null) {
                throw new TtsException(VoiceErrorCode.TTS_ERROR_CODE_GENERATE_SIGN_FAIL);
            }
            obtainAudio(ttsRequest, sign, new RequestCallback() {
                @Override
                public void onComplete(TtsAudio ttsAudio) {
                    // This runs on an OkHttp callback thread, not the main thread, which is what
                    // the log line below checks.
                    ByteBuffer bb = ttsAudio.getAudioStream();
                    Log.d(TAG, "obtain audio thread " + Thread.currentThread() + " main thread " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                    if (!stopFlag){ //防止异步请求后播放一小段声音
                        qCloudMediaPlayer.enqueue(bb, text);
                    }
                }

                @Override
                public void onError(final TtsException trException) {
                    if (ttsExceptionHandler != null)
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ttsExceptionHandler.onRequestException(trException);
                            android.util.Log.d("tts", "nextLine --pos :" + trException.getMessage());
                        }
                    });

                    // A failed line is not retried: with the network up, doPlayNext asks audioText
                    // for the following line; without it, only audioText.setPos() is called and
                    // the chain halts.
                    if (NetworkUtils.isNetworkConnected(context)) {
                        doPlayNext();
                    } else {
                        audioText.setPos();
                    }
                }
            
            });
        } catch (final IOException e) {
            // Errors from building or sending the request are reported to the handler on the main
            // thread, and no further line is fetched.
            final TtsException requestException = new TtsException(VoiceErrorCode.TTS_ERROR_CODE_NETWORK_FAIL);
            if (ttsExceptionHandler != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ttsExceptionHandler.onRequestException(requestException);
                }
            });
            
        } catch (final TtsException trException) {
            if (ttsExceptionHandler != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ttsExceptionHandler.onRequestException(trException);
                }
            });
        }
    }

    public void cancelAllRequest() {
        // Cancelled calls return early in both OkHttp callbacks, so cancelled requests produce
        // neither audio nor an error report.
        httpClient.dispatcher().cancelAll();
    }

    public void stopPlay(boolean sync){
        // The flag is set before the player is stopped, so a response that arrives meanwhile sees
        // stopFlag and is not enqueued.
        stopFlag = true;
        qCloudMediaPlayer.forceStop(sync);    
    }

    public void pausePlay(){
        Log.d(TAG, "pause stopFlag:" + stopFlag + " pauseFlag:" + pauseFlag);
        // A second pause, or a pause after stop, is ignored; this keeps pausePlay on the player
        // from running twice.
        if (stopFlag || pauseFlag) {
            Log.d(TAG, "pause logic error");
            return;
        }

        pauseFlag = true;
        qCloudMediaPlayer.pausePlay();
    }

    public void resumePlay(){
        if (stopFlag){
            return;
        }

        // The flag is cleared before the player resumes, so the onTTSPlayResume callback that
        // follows sees it unset and doPlayNext can fetch again.
        pauseFlag = false;
        qCloudMediaPlayer.resumePlay();
    }

    private final String METHOD = "POST";
    private final String DOMAIN = "tts.tencentcloudapi.com";
    private final String PATH = "";
    private final String PROTOCOL = "https";
    /**
     * SERVER_URL is the protocol, the domain and a trailing slash; PATH stays empty here and is
     * used only in the signed string.
     */
    private final String SERVER_URL = PROTOCOL + "://" + DOMAIN + "/" ; 
    private String generateSign(Map<String, Object> params) {
    /* variable prepare */
        if (params != null) {
            final String sign_params = String.valueOf(params.keySet());
            android.util.Log.d("tts params", sign_params);
        }
        String sign = null;
        // With PATH empty, the prefix is "POSTtts.tencentcloudapi.com/?".
        String sign_url = String.format(Locale.CHINESE,"%s%s/%s?", METHOD, DOMAIN, PATH);
        StringBuilder strBuilder = new StringBuilder(sign_url);
        // Values are appended raw, without URL encoding, in the map's iteration order; for
        // example, {Text=hi, Volume=5} gives "...?Text=hi&Volume=5&" before the trailing ampersand
        // is cut.
        for ( Map.Entry<String, Object> entry : params.entrySet() ) {
            strBuilder.append(String.format(Locale.CHINESE,"%s=%s", entry.getKey(), String.valueOf(entry.getValue()))).append("&");
        }
    /* cut last byte */
        strBuilder.deleteCharAt(strBuilder.lastIndexOf("&"));
        try {
    /* do encode */
            byte[] strKey = userConfig.getSecretKey().getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(strKey, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);

    /* get encode String */
            byte[] encoded = mac.doFinal( strBuilder.toString().getBytes("UTF-8"));
    /* Base64 encode */
            sign = Base64.encodeToString(encoded, Base64.NO_WRAP);
            
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            // On failure, sign stays null, and postTTSRequest turns that into a GENERATE_SIGN_FAIL
            // exception.
            android.util.Log.e("tts","generate sign fail");
        }

        android.util.Log.d("tts sign", sign);
        return sign;
    }

    private interface RequestCallback {
        void onComplete(TtsAudio ttsAudio);
        void onError(TtsException trException);
    }

    public void obtainAudio(TtsRequest ttsRequest, String sign, final RequestCallback callback) throws IOException, TtsException {
        Map<String, Object> params = ttsRequest.toParams();
        // Signature is added after signing, so it is never part of the string it authenticates.
        params.put("Signature", sign);
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for ( Map.Entry<String, Object> paramEntry : params.entrySet() ) {
            bodyBuilder.add(paramEntry.getKey(), paramEntry.getValue().toString());
        }
        Request request = new Request.Builder()
                .url(SERVER_URL)
                .post(bodyBuilder.build())
                .build();
        // enqueue returns at once; the result arrives later on an OkHttp thread through exactly
        // one of the two methods below.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_NETWORK_FAIL));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    // The response is closed before discarding it so the connection is released.
                    response.close();
                    return;
                }
                ResponseBody rb = response.body();
                if (null == rb) {
                    callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_DECODE_FAIL));
                    return;
                }
                // string() reads and closes the body, and it can throw IOException, which this
                // callback declares.
                String resp = rb.string();
                TtsAudio ttsAudio = toTtsAudio(resp);
                if (!ttsAudio.getSuccess()) {
                    if (TextUtils.isEmpty(ttsAudio.getRequestId())) {
                        TLog.e(TAG, "ttsAudio is " + resp);
                    }
                    // Any missing or empty error field becomes DECODE_FAIL; for example, JSON that
                    // fails to parse leaves both fields unset and lands here.
                    if (null == ttsAudio.getErrMsg() || null == ttsAudio.getErrCode() ||
                            ttsAudio.getErrMsg().length() <= 0 || ttsAudio.getErrCode().length() <= 0) {
                        callback.onError(new TtsException(VoiceErrorCode.TTS_ERROR_CODE_DECODE_FAIL));
                    } else {
                        // Otherwise the server's own code and message are passed to the exception
                        // handler unchanged.
                        callback.onError(new TtsException(ttsAudio.getErrCode(), ttsAudio.getErrMsg()));
                    }
                    return;
                }
                callback.onComplete(ttsAudio);
            }
        });

    }

    private TtsAudio toTtsAudio(String rsp) {
        TtsAudio ttsAudio = new TtsAudio();
        // Success defaults to true, so an empty response body yields a successful TtsAudio with no
        // audio fields set.
        ttsAudio.setSuccess(true);
        try {

            if (null == rsp || rsp.length() == 0) {
                return ttsAudio;
            }
            JSONObject jsonObject =  new JSONObject(rsp);
            // getJSONObject throws JSONException when "Response" is missing, which the catch below
            // maps to a failure.
            JSONObject response = jsonObject.getJSONObject("Response");
            if (response == null) {
                return ttsAudio;
            }

              // A present "Error" object marks failure and carries Message and Code; otherwise
              // Audio, RequestId and SessionId are all required, and a missing one throws.
              if (response.has("Error")) {
                  ttsAudio.setSuccess(false);
                  JSONObject error = response.getJSONObject("Error");
                  ttsAudio.setErrMsg(error.getString("Message"));
                  ttsAudio.setErrCode(error.getString("Code"));
              } else {
                ttsAudio.setAudio(response.getString("Audio"));
                ttsAudio.setRequestId(response.getString("RequestId"));
                ttsAudio.setSessionId(response.getString("SessionId"));
                android.util.Log.e("tts RequestId", ttsAudio.getRequestId());
              }

        }catch (JSONException e){
            android.util.Log.e("tts", e.getMessage());
            // Marking failure here without setting the error fields makes onResponse report
            // DECODE_FAIL.
            ttsAudio.setSuccess(false);
        }
        return ttsAudio;
    }

    @Override
    public void onTTSPlayStop() {
        if (playerCallback != null){
            playerCallback.onTTSPlayStop();
        }
    }

    @Override
    public void onTTSPlayEnd() {
        // The player may report the end of each segment; only the end of the final line is passed
        // on as end of the whole text.
        if (playerCallback != null && audioText.isLastLine()){
            playerCallback.onTTSPlayEnd();
        }
    }

    @Override
    public void onTTSPlayStart() {
        // The next line is requested as soon as playback starts, so its audio can download while
        // the current one plays.
        doPlayNext();
        if (playerCallback != null){
            playerCallback.onTTSPlayStart();
        }
    }

    @Override
    public void onTTSPlayWait() {
        // A wait on the last line means nothing more is coming, so playback is stopped and
        // reported as ended rather than waiting.
        if(audioText.isLastLine()){
            stopPlay(false);
            if (playerCallback != null) {
                playerCallback.onTTSPlayEnd();
            }
        }else if (playerCallback != null) {
            playerCallback.onTTSPlayWait();
        }
    }

    @Override
    public void onTTSPlayResume() {
        // If pause was requested while the player was resuming, the player is paused again;
        // doPlayNext then does nothing because pauseFlag is still set.
        if (pauseFlag && qCloudMediaPlayer != null) {
            qCloudMediaPlayer.pausePlay();
        }
        doPlayNext();
        if (playerCallback != null) {
            playerCallback.onTTSPlayResume();
        }
    }

    @Override
    public void onTTSPlayNext() {
        // Each next event requests one further line, which keeps one request ahead of playback.
        doPlayNext();
        if (playerCallback != null){
            playerCallback.onTTSPlayNext();
        }
    }

    @Override
    public void onTTSPlayProgress(String word, int index) {
        if (playerCallback != null){
            playerCallback.onTTSPlayProgress(word, index);
        }
    }

    @Override
    public void onTTSPlayAudioCachePath(String filePath) {
        if (playerCallback!=null)
            playerCallback.onTTSPlayAudioCachePath(filePath);
    }
}
