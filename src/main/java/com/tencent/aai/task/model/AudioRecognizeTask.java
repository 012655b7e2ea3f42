/*
 * Runs one speech recognition session. start() hooks listeners onto the recorder, whose callbacks
 * put each encoded audio slice or end-of-voice marker into a blocking queue. run() drains that
 * queue every 40 ms and sends each message as an AudioSliceRecognizeTask over HTTP or a WebSocket,
 * on a fixed thread pool. By its code, each parsed response is passed on in voice order, answered
 * by resending a whole voice, re-queued with a new signature, or turned into a failure that
 * cancels the session. Maps keyed by voiceId hold each voice's order index, final result, cookie,
 * in-flight slices and retry handler, and the shared AudioRecognizeTaskState decides when run()
 * may exit.
 */
package com.tencent.aai.task.model;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qq.wx.voice.vad.TRSpeexEncoder;
import com.tencent.aai.AAIImpl;
import com.tencent.aai.audio.AudioRecognizer;
import com.tencent.aai.audio.AudioRecognizerListener;
import com.tencent.aai.audio.buffer.AudioPcmData;
import com.tencent.aai.audio.buffer.AudioRecognizeDataBuffer;
import com.tencent.aai.audio.exception.AudioRecognizerException;
import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.capture.QCloudSignUtil;
import com.tencent.aai.common.AAIUtils;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.exception.ServerExceptionType;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.type.AudioRecognizeTemplate;
import com.tencent.aai.model.type.ServerProtocol;
import com.tencent.aai.net.RequestMessage;
import com.tencent.aai.net.exception.NetworkException;
import com.tencent.aai.net.exception.NetworkExceptionType;
import com.tencent.aai.net.parser.RequestParser;
import com.tencent.aai.net.parser.ResponseParser;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogModel;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogType;
import com.tencent.cloud.qcloudasrsdk.statistics.task.QCloudLogController;
import com.tencent.aai.task.TaskStateListener;
import com.tencent.aai.task.config.UserConfig;
import com.tencent.aai.task.config.UserInfo;
import com.tencent.aai.task.exception.TaskException;
import com.tencent.aai.task.handler.AudioFlowRetryHandler;
import com.tencent.aai.task.listener.AudioRecognizeTaskListener;
import com.tencent.utils.NetworkUtils;
import com.tencent.cloud.qcloudasrsdk.network.QCloudServiceTimeManager;
import com.tencent.iot.speech.asr.QCloudAuthorizeUtil;
import com.tencent.iot.speech.asr.utils.JsonUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语音识别任务.
 * 录音产生的语音片放入队列, 由本任务逐片发送到服务器识别并回调结果.
 */
public class AudioRecognizeTask extends AbsRunnableTask {

    private static final Logger logger = LoggerFactory.getLogger(AudioRecognizeTask.class);

    /**
     * Parameter key for the MD5 hex of a slice body; the request parser folds it into the
     * authorization digest and then removes it, because the bytes travel in the body.
     */
    private static final String DATA = "data";
    private final Context context;
    /**
     * 静音开始的时间的毫秒数
     */
    private long current_silent_time = 0;
    /**
     * 静音结束时间的毫秒数
     */
    private long last_silent_time = 0;
    /**
     * 是否第一次检测到静音头
     */
    private boolean isFirstSilent = true;
    /**
     * previous_seq is the order index of the voice whose partial results may go straight to the
     * listener; current_seq is the index of the voice behind the latest partial result.
     */
    private int current_seq = 0;
    private int previous_seq = 0;
    /**
     * Last voice_text_str seen by any response parser of this task; a response without that field
     * reuses whatever text the previous response left here.
     */
    private String current_text;
    /**
     * Last "index" read from a response's first result_list entry; reset to 0 in the constructor
     * and in start().
     */
    private int index;
    /**
     * Holds partial results that arrive for a later voice while an earlier voice is still open; it
     * is flushed to onSliceSuccess when a voice end is handled.
     */
    private LinkedHashMap<AudioRecognizeRequest, AudioRecognizeResult> sliceBuffer;

    /**
     * Silence limit in milliseconds, read from the recorder on each silent response and compared
     * with the gap between two currentTimeMillis stamps.
     */
    private int audioFlowSilenceTimeout;

    private final UserConfig userConfig;
    private final UserInfo userInfo;
    private final ExecutorService executorService;
    /**
     * Filled by the recorder callbacks, by AudioFlowRetryHandler during a resend and by the 107
     * branch that re-queues a slice; only run() takes messages out.
     */
    private BlockingQueue<AudioMessage> blockingQueue;
    /**
     * voiceId to the Set-Cookie value from that voice's first response that carried one; while
     * present, requests for the voice send the cookie instead of an Authorization header.
     */
    private Map<String, String> cookies;
    /**
     * Under the WSS protocol run() takes nothing from the queue until a socket has been set here,
     * so slices wait in the queue until then.
     */
    public void setSocket(WebSocket mSocket) {
        this.mSocket = mSocket;
    }

    private WebSocket mSocket;
    //当前段的识别任务(voiceId -> List<AudioSliceRecognizeTask>)
    private Map<String, List<AudioSliceRecognizeTask>> recognizingTasks;
    //识别结果(voiceId -> results)
    private Map<String, AudioRecognizeResult> recognizeResult;
    //语音段的顺序(voiceId -> index)
    private Map<String, String> orderVoiceIdMap;
    //最后一段语音的voiceId
    private String lastVoiceId;
    // 重传机制
    private Map<String, AudioFlowRetryHandler> audioFlowRetryHandlers;

    /**
     * 接口使用者的监听器
     */
    private AudioRecognizeResultListener audioRecognizeResultListener;
    private AudioRecognizeTimeoutListener audioRecognizeTimeoutListener;
    private AudioRecognizeStateListener audioRecognizeStateListener;

    /**
     * 内部参数
     */
    private AudioRecognizeTaskState audioRecognizeTaskState;
    private AudioRecognizeRequest audioRecognizeRequest;
    private AudioRecognizer audioRecognizer;
    private AudioRecognizeTaskListener audioRecognizeTaskListener;
    private OkHttpClient okHttpClient;
    private AbsCredentialProvider credentialProvider;
    /**
     * Seconds since the epoch after which signed requests expire; sent as the "expired" parameter
     * and recomputed each time a voice starts.
     */
    private long expireTime;
    private RequestAnalyzer requestAnalyzer;

    /**
     * With 1, every request built afterwards sends one encoded silent frame in place of its audio
     * and is marked as an end on the RequestMessage.
     */
    public void setEnd(int end) {
        this.socketEnd = end;
    }

    private int socketEnd = 0;

    public AudioRecognizeTask(AudioRecognizeRequest audioRecognizeRequest
            , AudioRecognizer audioRecognizer
            , Context context
            , AudioRecognizeTaskListener audioRecognizeTaskListener
            , OkHttpClient okHttpClient
            , AbsCredentialProvider credentialProvider
            , TaskStateListener taskStateListener
            , UserInfo userInfo
            , UserConfig userConfig){

        super(taskStateListener);
        this.sliceBuffer = new LinkedHashMap<>();
        this.index=0;
        this.current_text = "";
        current_silent_time=0;
        isFirstSilent=true;
        this.audioRecognizeRequest = audioRecognizeRequest;
        this.audioRecognizer = audioRecognizer;
        this.context = context;
        this.audioRecognizeTaskListener = audioRecognizeTaskListener;
        this.okHttpClient = okHttpClient;
        this.credentialProvider = credentialProvider;
        this.userConfig = userConfig;

        AAILogger.info(logger, "configggg : getMaxSliceConcurrentNumber = {}", userConfig.getMaxSliceConcurrentNumber());
        // The pool bounds how many slice requests run at once; Executors.newFixedThreadPool throws
        // IllegalArgumentException if the configured number is zero or negative.
        this.executorService = Executors.newFixedThreadPool(userConfig.getMaxSliceConcurrentNumber());
        this.blockingQueue = new LinkedBlockingDeque<>();
        this.cookies = new HashMap<>();
        this.recognizingTasks = new HashMap<>();
        this.recognizeResult = new HashMap<>();
        this.orderVoiceIdMap = new HashMap<>();

        this.audioFlowRetryHandlers = new HashMap<>();

        this.taskId = audioRecognizeRequest.getRequestId();
        this.userInfo = userInfo;
        // One hour past now, shifted by the local-to-server clock difference; for example now =
        // 1000 s and a difference of 5 gives 1000 + 3600 + 5 = 4605.
        this.expireTime = System.currentTimeMillis() / 1000 + 3600 + QCloudServiceTimeManager.getInstance().getDiffTime();

        requestAnalyzer = new RequestAnalyzer();
    }


    public void setAudioRecognizeResultListener(AudioRecognizeResultListener audioRecognizeResultListener) {
        this.audioRecognizeResultListener = audioRecognizeResultListener;
    }


    public void setAudioRecognizeTimeoutListener(AudioRecognizeTimeoutListener audioRecognizeTimeoutListener) {
        this.audioRecognizeTimeoutListener = audioRecognizeTimeoutListener;
    }


    public void setAudioRecognizeStateListener(AudioRecognizeStateListener audioRecognizeStateListener) {
        this.audioRecognizeStateListener = audioRecognizeStateListener;
    }


    /**
     * Monitor for recognizingTasks, which the run thread, the pool threads handling responses and
     * cancel() all touch.
     */
    private final Object taskSyncObject = new Object();


    /**
     * Empty when no voiceId has a slice task still waiting for its response.
     */
    private boolean isRecognizingTaskEmpty() {
        synchronized (taskSyncObject) {
            boolean isEmpty = true;
            Iterator<String> iter = recognizingTasks.keySet().iterator();

            // A voiceId whose list has been emptied still counts as empty, because lists stay in
            // the map after their last task is removed.
            while (iter.hasNext()) {
                String key = iter.next();
                // 任一没有为空，都不行
                if (!recognizingTasks.get(key).isEmpty()) {
                    isEmpty = false;
                    break;
                }
            }

            return isEmpty;
        }
    }


    /**
     * 将新增的识别片添加到正在执行队列中
     *
     * @param voiceId
     * @param task
     */
    private void addRecognizingTask(String voiceId, AudioSliceRecognizeTask task) {
        synchronized (taskSyncObject) {
            // The list for a voice is created on its first slice and kept for the rest of the
            // session.
            List<AudioSliceRecognizeTask> recognizingList = recognizingTasks.get(voiceId);
            if (recognizingList == null) {
                recognizingList = new ArrayList<>();
                recognizingTasks.put(voiceId, recognizingList);
            }
            recognizingList.add(task);
        }
    }


    /**
     * 删除已经识别完成的片段
     *
     * @param voiceId
     * @param task
     */
    private void removeRecognizingTask(String voiceId, AudioSliceRecognizeTask task) {
        synchronized (taskSyncObject) {
            List<AudioSliceRecognizeTask> recognizingList = recognizingTasks.get(voiceId);
            if (recognizingList != null) {
                // Removing a task that is absent, or from a voice never tracked, does nothing.
                recognizingList.remove(task);
            }
        }
    }


    /**
     * @param voiceId
     * 根据voiceId取消对应的所有任务
     */
    private void cancelTaskByVoiceId(String voiceId) {
        synchronized (taskSyncObject) {
            // Each task is cancelled before it leaves the list; the emptied list stays in the map.
            List<AudioSliceRecognizeTask> recognizingList = recognizingTasks.get(voiceId);
            if (recognizingList != null) {
                Iterator<AudioSliceRecognizeTask> iterator = recognizingList.iterator();
                while (iterator.hasNext()) {
                    AudioSliceRecognizeTask recognizeTask = iterator.next();
                    recognizeTask.cancel();
                    iterator.remove();
                }
            }
        }
    }


    /**
     * 取消全部任务
     */
    private void cancelAllTask() {
        AAILogger.info(logger, "cancel all task begin.");
        // cancelTaskByVoiceId takes the same monitor again while it is held here; Java monitors
        // are reentrant, so this does not block.
        synchronized (taskSyncObject) {
            Iterator<String> iter = recognizingTasks.keySet().iterator();
            while (iter.hasNext()) {
                String voiceId = iter.next();
                cancelTaskByVoiceId(voiceId);
            }
        }

        AAILogger.info(logger, "cancel all task finish.");
    }


    /**
     * 合成所有的语音识别结果
     *
     * @return
     */
    private String allAudioRecognizeResult() {
        StringBuilder stringBuilder = new StringBuilder();
        // Builds an array indexed by each voice's order number, then joins the texts in that
        // order: order {b: "1", a: "0"} with texts "hello" and "world" gives "helloworld". The
        // only caller runs after recognizeResult has been checked to hold every voiceId in
        // orderVoiceIdMap.
        String[] voiceArray = new String[orderVoiceIdMap.size()];
        for (Map.Entry<String, String> entry : orderVoiceIdMap.entrySet()) {
            voiceArray[Integer.parseInt(entry.getValue())] = entry.getKey();
        }
        for (int i = 0; i < voiceArray.length; i++) {
            stringBuilder.append(recognizeResult.get(voiceArray[i]).getText());
        }
        return stringBuilder.toString();
    }


    /**
     * 收到第一段语音片超时,返回超时回调
     */
    private void handleOnFirstAudioFlowTimeout(boolean isEnableTimeout) {
        AAILogger.debug(logger, "handle on first audio flow timeout..");

        // With the timeout enabled the session is set to FINISH and the recorder stopped, so run()
        // can exit once in-flight slices are answered; the listeners are told in either case.
        if (isEnableTimeout) {
            audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            stop();
        }

        if (audioRecognizeTimeoutListener != null) {
            audioRecognizeTimeoutListener.onFirstVoiceFlowTimeout(audioRecognizeRequest);
        }

        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onStartAudioTimeout(audioRecognizeRequest, isEnableTimeout);
        }
    }


    /**
     * 下一段语音片超时
     */
    private void handleOnNextAudioFlowTimeout(boolean isEnableTimeout) {
        AAILogger.debug(logger, "handle on next audio flow timeout..");

        // Same path as the first-voice timeout, with the next-voice callbacks.
        if (isEnableTimeout) {
            audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            stop();
        }

        if (audioRecognizeTimeoutListener != null) {
            audioRecognizeTimeoutListener.onNextVoiceFlowTimeout(audioRecognizeRequest);
        }

        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onEndAudioTimeout(audioRecognizeRequest, isEnableTimeout);
        }
    }


    private void handleOnSilentAudioFlowTimeout(boolean isEnableTimeout) {
        AAILogger.debug(logger, "handle on next audio flow timeout..");

        // Only ends the session when enabled; no listener is told.
        if (isEnableTimeout) {
            audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            stop();
        }
    }


    /**
     * 录音或网络请求出现异常时调用该函数
     * @param clientException
     * @param serverException
     */
    private void handleOnError(ClientException clientException, ServerException serverException) {
        AAILogger.debug(logger, "handle on error");
        // cancel() next sets the state to CANCEL, so FAILED is overwritten at once and run()
        // leaves its loop through the CANCEL branch; the listeners are called after the slices are
        // cancelled.
        audioRecognizeTaskState = AudioRecognizeTaskState.FAILED;
        cancel();
        if (audioRecognizeResultListener != null) {
            audioRecognizeResultListener.onFailure(audioRecognizeRequest, clientException, serverException);
        }

        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onFailed(audioRecognizeRequest);
        }
    }


    private void handleOnSilenceDetectTimeOutStop() {
        AAILogger.debug(logger, "handle on ");
        // Ends the session like an error, but the result listener is not told; only the task
        // listener hears onFailed.
        audioRecognizeTaskState = AudioRecognizeTaskState.FAILED;
        cancel();
        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onFailed(audioRecognizeRequest);
        }
    }


    private void handleStartRecord() {
        requestAnalyzer.start();

        AAILogger.debug(logger, "handle start record");
        // Set when the recorder reports its start; RECORDING never lets run() exit on its own.
        audioRecognizeTaskState = AudioRecognizeTaskState.RECORDING;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onStartRecord(audioRecognizeRequest);
        }
    }


    /**
     * 录音结束,回调onStopRecord
     */
    private void handleStopRecord() {
        requestAnalyzer.stop();

        AAILogger.debug(logger, "handle stop record");
        // FINISH is one of the two states in which run() may exit and the only state in which the
        // final success callback can fire.
        audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onStopRecord(audioRecognizeRequest);
        }
        if (audioRecognizeTaskState == AudioRecognizeTaskState.CANCEL) {
            if (audioRecognizeTaskListener != null) {
                audioRecognizeTaskListener.onSuccess(audioRecognizeRequest);
            }
        }
    }


    /**
     * 当录音线程触发onAudioFlowCache事件,调用该函数
     * @param voiceId 语音段对应的唯一标识
     */
    private void handleVoiceFlowStartRecognize(String voiceId) {
        AAILogger.debug(logger, "handle voice flow start recognize");
        // Called when the recorder has cached audio for a voice; the state stays RECOGNIZING until
        // the recorder finishes or the session ends.
        audioRecognizeTaskState = AudioRecognizeTaskState.RECOGNIZING;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowStartRecognize(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }


    private void handleVoiceFlowFinishRecognize(String voiceId){
        AAILogger.debug(logger, "handle voice flow finish recognize");
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowFinishRecognize(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }


    private void handleAudioFlowStart(String voiceId) {
        AAILogger.debug(logger, "handle audio flow start.");
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowStart(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }

        // Refreshing the expiry here gives every voice a full hour of validity from its start.
        expireTime = System.currentTimeMillis() / 1000 + 3600 + QCloudServiceTimeManager.getInstance().getDiffTime();
    }


    private void handleAudioFlowFinish(String voiceId) {
        AAILogger.debug(logger, "handle audio flow finish");
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowFinish(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }


    private void handleVoiceComplete(String voiceId) {
        // Only logs; the end-of-voice message itself is queued by the buffer listener.
        AAILogger.info(logger, "handle on voice complete");
    }


    private void handleNewVoice(String voiceId) {
        AAILogger.info(logger, "handle on new voice");
        // Gives a new voiceId the next order number; the first voice gets "0", the second "1", and
        // a repeated id keeps its number.
        if (!orderVoiceIdMap.containsKey(voiceId)) {
            orderVoiceIdMap.put(voiceId, String.valueOf(orderVoiceIdMap.size()));
        }
    }


    /**
     * 根据语音段唯一标识,获取到该段标识对应语音段在整个语音流中的位置
     * 以从0开始的数字进行表示
     * @param voiceId
     * @return
     */
    private int getIndexOfVoiceId(String voiceId) {
        String index = orderVoiceIdMap.get(voiceId);
        // Returns -1 for a voiceId that has no order number yet.
        if (!TextUtils.isEmpty(index)) {
            return Integer.parseInt(index);
        }
        return -1;
    }


    /**
     * 最后一段语音识别结束后调用,任务状态被标记为成功并回调全部识别结果
     */
    private void handleStopRecognize() {
        AAILogger.debug(logger, "handle on stop recognize.");
        // Reaches the task listener first, then the result listener with every voice's text joined
        // in order.
        audioRecognizeTaskState = AudioRecognizeTaskState.SUCCEED;
        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onSuccess(audioRecognizeRequest);
        }
        if (audioRecognizeResultListener != null) {
            audioRecognizeResultListener.onSuccess(audioRecognizeRequest, allAudioRecognizeResult());
        }
    }


    private void handleVoiceVolume(int volume) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceVolume(audioRecognizeRequest, volume);
        }
    }


    private void handleVoiceDatas(short[] audioDatas, int readBufferLength) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onNextAudioData(audioDatas, readBufferLength);
        }
    }


    private void handleOnNextVoiceFlow(String voiceId) {
        // Registers the voice's order number on announcement, so partial results can be ordered
        // before any of its slices are answered.
        if (!orderVoiceIdMap.containsKey(voiceId)) {
            orderVoiceIdMap.put(voiceId, String.valueOf(orderVoiceIdMap.size()));
        }
        // lastVoiceId is always the most recently announced voice.
        lastVoiceId = voiceId;
    }


    /**
     * @param audioRecognizeResult
     * 处理片段识别的结果回调
     */
    private void handleOnSuccess(AudioRecognizeResult audioRecognizeResult, boolean isVoiceEnd) {

        // A null result changes no state.
        if (audioRecognizeResult == null) {
            AAILogger.warn(logger, "the audio recognize result is null");
            return;
        }
        AAILogger.debug(logger, "handle on success.");
        // On a voice end the result is stored for the final join, the voice's cookie is dropped,
        // and any buffered partial results are flushed to the listener.
        if (isVoiceEnd) {
            recognizeResult.put(audioRecognizeResult.getVoiceId(), audioRecognizeResult);
            if (cookies.containsKey(audioRecognizeResult.getVoiceId())) {
                cookies.remove(audioRecognizeResult.getVoiceId());
            }
            //获取下缓冲区剩余数据
            if(!sliceBuffer.isEmpty()){
                Iterator<Map.Entry<AudioRecognizeRequest, AudioRecognizeResult>> it = sliceBuffer.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<AudioRecognizeRequest, AudioRecognizeResult> entity = it.next();
                    audioRecognizeResultListener.onSliceSuccess(entity.getKey(), entity.getValue(), getIndexOfVoiceId(entity.getValue().getVoiceId()));
                }
                sliceBuffer.clear();
            }
            // The next voice in order may now pass its partial results directly; after voice 0
            // ends previous_seq becomes 1.
            previous_seq = getIndexOfVoiceId(audioRecognizeResult.getVoiceId())+1;
        } else {
            // 正在识别时的回调
            if (audioRecognizeResultListener != null && audioRecognizeResult.getText() != null) {
                // With voices A at 0 and B at 1 and previous_seq 0, a partial result of B gives
                // current_seq 1 and is buffered; once A's end is handled, the buffer is flushed
                // and previous_seq is 1, so B's next partial result goes straight through.
                current_seq = getIndexOfVoiceId(audioRecognizeResult.getVoiceId());
                //判断结果是否有序响应
                if(current_seq== previous_seq){
                        audioRecognizeResultListener.onSliceSuccess(audioRecognizeRequest, audioRecognizeResult, audioRecognizeResult.getIndex());
                }else{
                    //缓冲区
                    sliceBuffer.put(audioRecognizeRequest,audioRecognizeResult);
                }
            }
        }
    }


    private void log(RequestMessage requestMessage, AudioRecognizeResult result) {
        String dateString = AAIUtils.getLogTimestampString(new Date().getTime());
        String voiceId = result.getVoiceId();
        String osVersion = Build.VERSION.SDK_INT + "";
        double duration = requestMessage.requestDuration();
        String sdkVersion = ClientConfiguration.getSDKVersionString();
        boolean isVoiceEnd = false;
        // A slice counts as a voice end only when its "end" parameter is exactly "1".
        String end = requestMessage.getParameters().get("end");
        if (TextUtils.isEmpty(end) == false && end.equals("1")) {
            isVoiceEnd = true;
        }
        String ext = "";
        // A request duration of 1000 or more is flagged in the record's extra field.
        if (duration >= 1000) {
            ext = "{\"huge\" : 1}";
        }
        String networkType = NetworkUtils.getNetworkTypeDesc(context);
        QCloudLogModel logModel = new QCloudLogModel(dateString, voiceId, networkType, 2, osVersion, duration, sdkVersion, isVoiceEnd, ext);
        QCloudLogController.getSingleton().add(logModel, userInfo.getAppid(), QCloudLogType.RealTime);
    }


    private void handleCancel() {
        AAILogger.debug(logger, "handle on cancel.");
        // This state stops the recorder callbacks from queuing and makes run() drop any message it
        // takes.
        audioRecognizeTaskState = AudioRecognizeTaskState.CANCEL;
    }


    @Override
    public int getTaskId() {
        return this.taskId;
    }


    /**
     * Monitor shared by start(), stop(), each send-and-exit-check step of run() and the final
     * success check, so none of these interleave.
     */
    private final Object syncObject = new Object();

    @Override
    public Object start(){
        // Returns 0 when the recorder starts, or -1 after the error has already been reported
        // through handleOnError.
        synchronized (syncObject) {
            int ret = 0;
            try {
                // Both listeners are set before audioRecognizer.start(), so no early recorder
                // event is missed.
                audioRecognizer.setAudioRecognizerListener(new AudioRecognizerListener() {
                    // 录音启动,触发该事件
                    @Override
                    public void onStart() {
                        handleStartRecord();
                    }


                    // 语音段开始回调,一段语音段对应一个voiceId
                    @Override
                    public void onAudioFlowStart(String voiceId) {
                        handleAudioFlowStart(voiceId);
                    }


                    /**
                     * 录音结束时触发该事件
                     */
                    @Override
                    public void onFinish() {
                        handleStopRecord();
                    }


                    // 音量大小回调
                    @Override
                    public void onVolume(int volume) {
                        handleVoiceVolume(volume);
                    }


                    /**
                     * 处理录音线程出现异常
                     * @param clientException
                     */
                    @Override
                    public void onError(AudioRecognizerException clientException) {
                        handleOnError(new ClientException(clientException.getCode(), clientException.getMessage()), null);
                    }

                    @Override
                    public void onAudioFlowFinish(String voiceId) {
                        handleAudioFlowFinish(voiceId);
                    }

                    @Override
                    public void onAudioFlowCache(String voiceId) {
                        handleVoiceFlowStartRecognize(voiceId);
                    }

                    /**
                     * 第一段语音超时时触发
                     * @param isEnableTimeout 是否在超时后结束识别
                     */
                    @Override
                    public void onFirstAudioFlowTimeout(boolean isEnableTimeout) {
                        handleOnFirstAudioFlowTimeout(isEnableTimeout);
                    }


                    /**
                     * 下一段语音超时时触发
                     * @param isEnableTimeout 是否在超时后结束识别
                     */
                    @Override
                    public void onNextAudioFlowTimeout(boolean isEnableTimeout) {
                        handleOnNextAudioFlowTimeout(isEnableTimeout);
                    }


                    @Override
                    public void onNextAudioFlow(String voiceId) {
                        handleOnNextVoiceFlow(voiceId);
                    }


                    @Override
                    public void audioDatas(short[] audioDatas, int readBufferLength) {
                        handleVoiceDatas(audioDatas, readBufferLength);
                    }
                });

                // Turns each completed slice into an AudioMessage with end 0, and each finished
                // voice into one with end 1.
                audioRecognizer.setAudioRecognizeBufferListener(new AudioRecognizeBufferListener() {
                    @Override
                    public boolean onSliceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                        AudioMessage audioMessage = new AudioMessage(voiceId, seq, 0, audioPcmData);
                        try {
                            // A slice is queued only when the session is not cancelled and its
                            // encoded data is non-empty.
                            if (audioRecognizeTaskState != AudioRecognizeTaskState.CANCEL
                                    && audioMessage.getSpeexData() != null
                                    && (audioMessage.getSpeexData().length != 0)) {
                                blockingQueue.put(audioMessage);
                                AAILogger.info(logger,"put a slice Complete Message voiceId="+voiceId);
                                return true;
                            }
                        } catch (InterruptedException e) {
                            AAILogger.warn(logger, "the blocking queue is interrupted while waiting..");
                        }
                        // Reached when the slice was not queued; false is returned to the
                        // recorder.
                        AAILogger.warn(logger,"audioRecognizeTaskState ===="+AudioRecognizeTaskState.CANCEL+"----audioMessage.getSpeexData().length ==="+audioMessage.getSpeexData().length);
                        return false;
                    }

                    @Override
                    public void onVoiceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                        handleVoiceComplete(voiceId);
                        // The end marker is queued even with no audio, because the slice task then
                        // sends an encoded silent frame.
                        AudioMessage audioMessage = new AudioMessage(voiceId, seq, 1, audioPcmData);
                        try {
                            if (audioRecognizeTaskState != AudioRecognizeTaskState.CANCEL) {
                                blockingQueue.put(audioMessage);
                                AAILogger.info(logger,"put a voiceComplete Message voiceId="+voiceId);
                            }
                        } catch (InterruptedException e) {
                            AAILogger.warn(logger, "the blocking queue is interrupted while waiting..");
                        }
                    }
                });
                // Resets the shared result index before recording begins.
                this.index=0;
                // 调用录音启动
                audioRecognizer.start();
            } catch (AudioRecognizerException clientException) {
                handleOnError(new ClientException(clientException.getCode(), clientException.getMessage()), null);
                ret = -1;
            }
            return ret;
        }
    }

    /**
     * Set by stop() and cancel(); run() still keeps looping until every in-flight slice is
     * answered and the queue is empty.
     */
    private boolean isEnd = false;
    /**
     * Volatile because run() reads it in its loop condition without a lock.
     */
    private volatile boolean isExit = false;

    @Override
    public boolean stop() {
        // Stops the recorder first, so no more slices arrive once isEnd is set; stop() does not
        // wait for pending responses.
        audioRecognizer.stop();

        synchronized (syncObject) {
            // 标记录音线程已经结束
            isEnd = true;
        }

        AAILogger.info(logger, "the audio recognize task is ready to finish.");

        return true;
    }


    @Override
    public boolean cancel() {

        // The state becomes CANCEL before anything else, so the recorder callbacks stop queuing
        // and run() drops what it takes; then the recorder is stopped, every tracked slice is
        // cancelled and the pool is shut down.
        handleCancel();


        audioRecognizer.stop();
        // 标记所有线程结束
        isEnd = true;
        // run() ends its loop even if the recorder sets RECORDING or FINISH over CANCEL later.
        isExit = true;

        AAILogger.info(logger, "the audio recognize is on cancel..");
        // 中断所有任务
        cancelAllTask();
        //清空任务列表
        recognizingTasks.clear();
        // shutdown() lets already submitted work finish but accepts no new tasks.
        executorService.shutdown();

        AAILogger.debug(logger, "the cancel is over..");
        return true;
    }


    /**
     * One counter for all voices: it rises on each 110 response and resets on each success. The
     * limit test runs before the increment, so eleven 110 responses are handled and a twelfth with
     * no success between them fails the session.
     */
    private int maxRetryVoiceFlowTimes = 10;
    private int retryVoiceFlowTimes = 0;


    private void sendAAINetworkTask(AudioMessage audioMessage) {

        //把片段加入正在识别的任务列表中
        AudioSliceRecognizeTask audioSliceRecognizeTask = new AudioSliceRecognizeTask(audioRecognizeRequest, okHttpClient, mSocket, executorService, audioMessage, cookies.get(audioMessage.voiceId));
        try {
            // The task is tracked before start(), so a quick response can find and remove it. The
            // cookie is read once, when the task is created.
            // Over WebSocket a slice is done once sent; its results come on the socket.
            if (userConfig.getServerProtocol() != ServerProtocol.ServerProtocolWSS) {
                addRecognizingTask(audioMessage.voiceId, audioSliceRecognizeTask);
            }
            AAILogger.debug(logger, "aai network change : add voiceId = " + audioMessage.voiceId + ", seq = " + audioMessage.seq);
            //触发网络请求
            audioSliceRecognizeTask.start();
        } catch (TaskException e) {
            // A failure to start a slice request fails the whole session.
            handleOnError(null, new ServerException(e.getCode(), e.getMessage()));
        }

    }


    @Override
    public void run() {
        AAILogger.info(logger, "current thread id = " + String.valueOf(Thread.currentThread().getId()));
        // The recorder is started on this thread; a non-zero result means the error has already
        // been reported.
        if ((int) start() != 0) {
            AAILogger.error(logger, "record thread start failed..");

            return;
        }


        // 判断当前音频识别的任务态
        while(!isExit){

            // 判断缓冲区是否有语音片
            AudioMessage audioMessage = null;
            try {
                // Under WSS nothing is taken until a socket exists.
                if (userConfig.getServerProtocol() == ServerProtocol.ServerProtocolWSS) {
                    if (mSocket != null) {
                        audioMessage = blockingQueue.poll(40, TimeUnit.MILLISECONDS);
                    }

                } else {
                    // The 40 ms timeout bounds each wait, so the exit condition below is checked
                    // at least that often.
                    audioMessage = blockingQueue.poll(40, TimeUnit.MILLISECONDS);
                }

            } catch (InterruptedException e) {
                AAILogger.warn(logger, "the blocking queue poll() is interrupted while waiting..");

            }

            // Held while sending and testing the exit condition, so stop() and the final success
            // check cannot run in between.
            synchronized (syncObject) {
                //有数据的时候才去发包，处于cancel状态下时，丢弃当前包
                if (audioMessage != null&&audioRecognizeTaskState!=AudioRecognizeTaskState.CANCEL) {
                    requestAnalyzer.tick();
                    sendAAINetworkTask(audioMessage);
                }

                //录音没结束、录音结束但网络没返回的情况，线程不用退出

                if ((isEnd && isRecognizingTaskEmpty() && blockingQueue.isEmpty()) && (audioRecognizeTaskState == AudioRecognizeTaskState.SUCCEED || audioRecognizeTaskState == AudioRecognizeTaskState.FINISH)
                    || (audioRecognizeTaskState == AudioRecognizeTaskState.CANCEL)) {
                    // Exits when the recorder is done, nothing is in flight or queued and the
                    // state is SUCCEED or FINISH, or at once on CANCEL; for example, while
                    // RECOGNIZING the loop keeps going even with an empty queue.
                    isExit = true;
                    AAILogger.info(logger, "the audio recognize task is finished..");
                }
            }

        }
        // Calling shutdown() on an already shut-down executor has no further effect, so the
        // earlier call in cancel() does no harm here.
        if (executorService != null){
            executorService.shutdown();
        }


    }

    void printCookie(Map<String,String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
        }
    }

    /**
     * One network request for one AudioMessage; it reads and updates the enclosing task's maps,
     * counters and listeners.
     */
    class AudioSliceRecognizeTask extends AbsNetworkTask<AudioRecognizeRequest, AudioRecognizeResult> {

        AudioMessage audioMessage;
        //用于解决鉴权过期场景，重试后需要移除
        String cookie;
        boolean isRetry = true;

        public AudioSliceRecognizeTask(AudioRecognizeRequest audioRecognizeRequest,
                                       OkHttpClient okHttpClient, WebSocket socket, ExecutorService executorService, AudioMessage audioMessage, String cookie) {
            // Each slice gets its own response parser, though the parser writes the enclosing
            // task's index and current_text fields.
            super(audioRecognizeRequest, new AudioRecognizeResponseParser(), okHttpClient, socket, executorService, null);
            this.audioMessage = audioMessage;
            this.cookie = cookie;
        }


        @Override
        protected RequestMessage getRequestMessage() throws TaskException {

            // The parameters carry body MD5, ids, seq and end flag, text filters and VAD options;
            // the headers describe a binary body and carry the voice's cookie when one was
            // captured at creation.
            Map<String, String> extraPara = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            int seq = audioMessage.seq;
            int end = audioMessage.end;
            byte[] speexData = audioMessage.getSpeexData();
            if (speexData == null){
                speexData = new byte[0];
                AAILogger.info(logger,"request speexData.length speexData的长度===="+speexData.length);
            }
            // 当语音为空，且该音频流已经结束，发送默认帧
            if (speexData.length == 0 && end == 1) {
                // 640 zero bytes are 320 silent 16-bit samples, encoded so an end request always
                // has a body.
                byte[] zeroPcmData = new byte[640];
                speexData = audioMessage.trSpeexEncoder.processPCMToSpeex(zeroPcmData);
            }
            if (socketEnd == 1){
                // Replaces any slice audio, including real audio, with the same encoded silent
                // frame.
                byte[] zeroPcmData = new byte[640];
                speexData = audioMessage.trSpeexEncoder.processPCMToSpeex(zeroPcmData);
            }
            int contentLength = speexData.length;
            String md5Str = "";
            try {
                // If MD5 is not available the digest stays empty and the request is still built.
                md5Str = QCloudSignUtil.encodeHexString(MessageDigest.getInstance("MD5").digest(speexData));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            extraPara.put(DATA, md5Str);
            extraPara.put("appid", String.valueOf(userInfo.getAppid()));
            extraPara.put("projectid", String.valueOf(userInfo.getProjectId()));
            extraPara.put("voice_id", audioMessage.voiceId);
            extraPara.put("seq", String.valueOf(seq));
            extraPara.put("end", String.valueOf(end));
            extraPara.put("secretid", userInfo.getSecretId());
            extraPara.put("filter_dirty", audioRecognizeRequest.getFilter_dirty()+"");
            extraPara.put("filter_modal", audioRecognizeRequest.getFilter_modal()+"");
            extraPara.put("filter_punc", audioRecognizeRequest.getFilter_punc()+"");
            extraPara.put("convert_num_mode", audioRecognizeRequest.getConvert_num_mode()+"");
            // The hotword id is sent only when it is non-empty.
            if (!TextUtils.isEmpty(audioRecognizeRequest.getHotWordId())){
                extraPara.put("hotword_id", audioRecognizeRequest.getHotWordId());
            }
            // vad_silence_time is sent only when non-zero.
            if (audioRecognizeRequest.getVad_silence_time()!=0){
                extraPara.put("vad_silence_time", audioRecognizeRequest.getVad_silence_time()+"");
            }
            extraPara.put("needvad", audioRecognizeRequest.getNeedvad()+"");
            extraPara.put("async_rec", "1");

            headers.put("Content-type", "application/octet-stream");
            headers.put("Connection", "keep-alive");
            // Equals the byte length of the body actually sent, including a substituted silent
            // frame.
            headers.put("Content-length", String.valueOf(contentLength));
            if (!TextUtils.isEmpty(cookie)) {
                headers.put("Cookie", cookie);
            }
            AAILogger.info(logger,"request extr params"+extraPara);
            RequestMessage requestMessage = null;
            try {
                // Parameters come back key-sorted; without a cookie the request is signed over its
                // parameter string, which no longer contains the data digest.
                requestMessage = (new AudioRecognizeRequestParser()).parse(audioRecognizeRequest, extraPara, headers);
                if (TextUtils.isEmpty(cookie)) {
                    requestMessage.addHeader("Authorization", credentialProvider.getAudioRecognizeSign(NetworkUtils.paramToSourceString(requestMessage.getParameters())));
                }
                // No media type is given to OkHttp; the content type travels in the header map
                // instead.
                RequestBody requestBody = RequestBody.create(null, speexData);
                requestMessage.setRequestBody(requestBody);
                requestMessage.setUploadData(speexData);
                if (socketEnd == 1){
                    requestMessage.setEnd(1);
                }
            } catch (NetworkException e) {
                // A parameter error ends only this slice, which is untracked and reported through
                // onFailure; the method then returns null.
                AAILogger.warn(logger, "request para error");
                //请求参数有误时取消当前片段任务并回调失败
                this.cancel();
                removeRecognizingTask(audioMessage.voiceId, this);
                if (audioRecognizeResultListener != null) {
                    audioRecognizeResultListener.onFailure(audioRecognizeRequest, new ClientException(e.getCode(), e.getMessage()), null);
                }
            }
            return requestMessage;
        }

        @Override
        public boolean stop()
        {
            // Slice requests cannot be stopped, only cancelled.
            return false;
        }

        /**
         * @param requestMessage
         *
         * 语音片段发送前触发的回调
         */
        @Override
        protected synchronized void handleOnNetworkSend(RequestMessage requestMessage) {
        }

        /**
         * @param requestMessage
         * @param result
         * 从服务器返回后触发的回调
         */
        @Override
        protected synchronized void handleOnNetworkResponse(RequestMessage requestMessage, AudioRecognizeResult result) {

            // Synchronized on this slice task alone, so responses of different slices can be
            // handled at the same time on pool threads.
            AAILogger.info(logger, "receive a audio recognize result..");

            if (result == null) {
                return;
            }
            // Answered, whatever the code: the slice is no longer on its way.
            removeRecognizingTask(audioMessage.voiceId, this);
            AAILogger.info(logger,"one task of voiceid = "+audioMessage.voiceId+" has remove from recognizing tasks list.");

            boolean isVoiceEnd = false;
            // End-of-voice is taken from the parameters this request was sent with, not from the
            // response.
            String end = requestMessage.getParameters().get("end");
            if (TextUtils.isEmpty(end) == false && end.equals("1")) {
                isVoiceEnd = true;
            }

            int returnCode = result.getCode();

            if (returnCode == 0) {
                // Code 0 means the slice was accepted: its end time is stamped and a statistics
                // record is written.
                requestMessage.setRequestEndTimestamp(System.currentTimeMillis());
                log(requestMessage, result);
                AAILogger.info(logger, "result.getText() = " + result.getText());
                // A success means any resend in progress for this voice is no longer needed.
                audioFlowRetryHandlers.remove(audioMessage.voiceId);
                //清除该语音段的音频缓存
                if(isVoiceEnd){
                    // Once the voice has ended its cached audio can be dropped, since no resend
                    // can need it.
                    audioRecognizer.getAudioRecognizeDataBuffer().clear(result.getVoiceId());
                    handleVoiceFlowFinishRecognize(result.getVoiceId());
                }

                if (isVoiceEnd) {
                    // Ending a voice drops its cookie; otherwise only the first cookie is stored,
                    // so later ones do not replace it.
                    if (cookies.containsKey(audioMessage.voiceId)) {
                        cookies.remove(audioMessage.voiceId);
                    }

                } else {
                    String cookie = result.getCookie();
                    if (!TextUtils.isEmpty(cookie) && !cookies.containsKey(result.getVoiceId())) {
                        cookies.put(result.getVoiceId(), cookie);
                    }
                }
                // Ordering and storage happen before the final check, so the end result is already
                // in recognizeResult when containsAll runs.
                handleOnSuccess(result, isVoiceEnd);

                AAILogger.info(logger, "audioRecognizeTaskState="+audioRecognizeTaskState);
                // 当前是最后一个结果,回调正式结束
                synchronized (syncObject) {
                    if (isVoiceEnd&&audioRecognizeTaskState==AudioRecognizeTaskState.FINISH&&recognizeResult.keySet().containsAll(orderVoiceIdMap.keySet())) {
                        // The final success callback needs all three: the response closes a voice
                        // (end=1), recording has finished (state FINISH), and every announced voice
                        // has its result, whichever voice ends last. A voice end that arrives
                        // before onFinish does not trigger it. The lock lets one response through
                        // at a time, so the end is reported once.
                        handleStopRecognize();
                    }
                }

                // Any success resets the shared 110 counter.
                retryVoiceFlowTimes = 0;

                //一直检测到静音，且超过首尾静音时间
                if(result.getSilence()){

                    // A silent response is one with missing or empty text. The first one of a run
                    // stamps current_silent_time and each one stamps last_silent_time; with a 3000
                    // ms limit and silent responses at 0, 1500 and 3200 ms, the third gives 3200
                    // >= 3000 and ends the session.
                    last_silent_time=System.currentTimeMillis();
                    if (isFirstSilent){
                        current_silent_time=System.currentTimeMillis();
                        isFirstSilent=false;
                    }
                    AAILogger.info(logger,"current_silent_time=== "+current_silent_time);
                    if(audioRecognizer.getSilentDetectTimeOut()){
                        AAILogger.info(logger,"静音检测 enableSilentDetect 开关=== "+audioRecognizer.getSilentDetectTimeOut());
                        audioFlowSilenceTimeout=audioRecognizer.getAudioFlowSilenceTimeOut();
                        AAILogger.info(logger,"audioFlowSilenceTimeout=== "+audioFlowSilenceTimeout);
                        if((last_silent_time-current_silent_time) >= audioFlowSilenceTimeout){
                            AAILogger.info(logger,"last_silent_time-current_silent_time === "+(last_silent_time-current_silent_time));
                            handleOnSilenceDetectTimeOutStop();
                        }
                    }
                }else{

                    // Any response with text starts a new silence run.
                    isFirstSilent=true;
                    AAILogger.info(logger,"current_silent_time=== "+current_silent_time);


                }

            } else if (returnCode == 127) {
                // Code 127 is only logged; the slice is neither retried nor treated as an error.
                AAILogger.info(logger, "service return code === " + returnCode);

            } else if (returnCode == 110) {
                // 判断某一个语音流某一个seq数据片是否已经有了重传机制对其的保护
                if (retryVoiceFlowTimes > maxRetryVoiceFlowTimes) {
                    // Past the limit the session fails instead of resending again.
                    handleOnError(null, new ServerException(ServerExceptionType.RETRY_VOICE_FLOW_TOO_MUCH));
                    return;
                }

                retryVoiceFlowTimes++;

                // If a resend for this voice is running and the reported seq lies within its
                // sent-to-received range, this response is taken as covered by that resend and
                // ignored.
                AudioFlowRetryHandler audioFlowRetryHandler = audioFlowRetryHandlers.get(audioMessage.voiceId);

                if (audioFlowRetryHandler != null) {
                    int sendSeq = audioFlowRetryHandler.getSendSeq();
                    int audioSeq = audioFlowRetryHandler.getReceiveSeq();

                    AAILogger.debug(logger, "seq = {}, sendSeq = {}, receiveSeq = {}", result.getSeq(), sendSeq, audioSeq);

                    if (result.getSeq() >= sendSeq && result.getSeq() <= audioSeq) {
                        return;
                    }
                }
                if (audioFlowRetryHandler != null) {
                    // Otherwise the old resend is cancelled and replaced by a new one from the
                    // start of the voice.
                    audioFlowRetryHandler.cancel();
                }

                AAILogger.info(logger, "retransmission all slice.. voiceId = " + result.getVoiceId());
                // 取消该语音流对应的请求片段
                cancelTaskByVoiceId(audioMessage.voiceId);

                AAILogger.debug(logger, "cancel network task of ");
                // 重传该语音流的所有片段
                AudioRecognizeDataBuffer.AudioFlowState audioFlowState = audioRecognizer.getAudioRecognizeDataBuffer().getAudioFlowState(audioMessage.voiceId);
                AAILogger.debug(logger, "voiceId = " + audioMessage.voiceId + ", " + "slice size= " + audioFlowState.getSliceSize()
                        + ", seq = " + audioFlowState.getCurrentSeq() + ", isFinish = " + audioFlowState.isFinish() + ", last slice size = "
                        + audioFlowState.getLastSliceSize());

                // All buffered samples of the voice are read again; with current seq 3, slice size
                // 1600 and last slice size 400 that is 3 * 1600 + 400 = 5200 samples from offset
                // 0.
                AudioRecognizeDataBuffer audioRecognizeDataBuffer = audioRecognizer.getAudioRecognizeDataBuffer();

                short[] retryBuffer = audioRecognizeDataBuffer.getAudioFlowData(
                        audioMessage.voiceId,
                        0,
                        (audioFlowState.getCurrentSeq() * audioFlowState.getSliceSize()) + audioFlowState.getLastSliceSize());

                // The handler takes the reported seq and the voice's flow state and feeds the
                // queue, so resent slices travel through run() like new ones.
                AudioFlowRetryHandler newAudioFlowRetryHandler = new AudioFlowRetryHandler(audioMessage.voiceId, result.getSeq(), retryBuffer, audioFlowState, blockingQueue);
                audioFlowRetryHandlers.put(audioMessage.voiceId, newAudioFlowRetryHandler);
                newAudioFlowRetryHandler.start();

            } else if (returnCode == 107) {
                // Code 107 with a cookie attached is treated as an expired cookie: the stored
                // cookie is removed only if it is still this one, and the same message is queued
                // again.
                AAILogger.info(logger, "voiceid={}, seq={}", audioMessage.voiceId, result.getSeq());
                if (!TextUtils.isEmpty(cookie)) {
                    //防止多线程并发情况下，删除成功两次或删除错误别的请求的cookie
                    String cookieTmp = cookies.get(audioMessage.voiceId);
                    if (!TextUtils.isEmpty(cookieTmp) && cookieTmp.equals(cookie)) {
                        cookies.remove(audioMessage.voiceId);
                    }
                    AAILogger.info(logger, "remove cookie voiceId={}", audioMessage.voiceId);
                    try {
                        // The re-queued slice gets a new task that reads the cookie map again,
                        // finds no cookie for the voice and signs with an Authorization header.
                        blockingQueue.put(audioMessage);
                    } catch (InterruptedException e) {
                    }

                    AAILogger.info(logger, "AudioSliceRecognizeTask is retry");
                } else {
                    // A 107 on a request that was already signed fails the session.
                    handleOnError(null, new ServerException(result.getCode(), result.getMessage()));
                    AAILogger.info(logger, "error code = {}, message = {}", result.getCode(), result.getMessage());
                }

            } else {
                // Any other non-zero code fails and cancels the whole session.
                handleOnError(null, new ServerException(result.getCode(), result.getMessage()));
                AAILogger.info(logger, "error code = {}, message = {}", result.getCode(), result.getMessage());
            }
        }

        /**
         * @param requestMessage
         * @param retryTimes
         * 重试一次回调
         */
        @Override
        public synchronized void handleOnNetworkRetry(RequestMessage requestMessage, int retryTimes) {
            // The network layer's retries are not reported anywhere.
            return;
        }

        /**
         * @param requestMessage
         * @param code
         * @param message
         * 失败回调
         */
        @Override
        public synchronized void handleOnHttpFail(RequestMessage requestMessage, int code, String message) {
            // Any HTTP failure ends the session with HTTP_RESPONSE_FAILED; the HTTP code is only
            // logged.
            handleOnError(null, new ServerException(ServerExceptionType.HTTP_RESPONSE_FAILED));
            AAILogger.warn(logger, "error code = " + code);
        }

        /**
         * @param requestMessage
         * @param networkException
         * 网络失败回调
         */
        @Override
        public synchronized void handleOnNetworkFail(RequestMessage requestMessage, NetworkException networkException) {

            // The network exception's code and message are passed on as a server exception.
            handleOnError(null, new ServerException(networkException.getCode(), networkException.getMessage()));

            AAILogger.warn(logger, "response onFail.");
        }


        // Not synchronized: a cancel comes with taskSyncObject held, which a response handler of
        // this slice may be waiting for.
        @Override
        public void handleOnNetworkCancel(RequestMessage requestMessage, boolean isSuccess) {
            return;
        }

    }


    /**
     * Builds the request URL and the key-sorted parameter map for one slice.
     */
    class AudioRecognizeRequestParser implements RequestParser<AudioRecognizeRequest> {

        @Override
        public RequestMessage parse(AudioRecognizeRequest request, Map extraPara, Map headers) throws NetworkException {

            String protocol = userConfig.getServerProtocol().getValue();
            String baseUrl = protocol + "asr.cloud.tencent.com" + "/asr/v1/";


            // A TreeMap keeps the parameters in key order for the signing string and the digest.
            Map<String, String> parameters = new TreeMap<>();

            String templateName = request.getTemplateName();
            AudioRecognizeTemplate template = request.getCustomTemplate();

            // Either a template name or a custom template is required; with a name present the
            // custom template is ignored.
            if (TextUtils.isEmpty(templateName) && template == null) {
                throw new NetworkException(NetworkExceptionType.REQUEST_PARA_ERROR);
            }

            if (!TextUtils.isEmpty(templateName)) {
                parameters.put("template_name", templateName);
            } else {
                parameters.put("sub_service_type", String.valueOf(template.getSubServiceType()));
                parameters.put("engine_model_type", String.valueOf(template.getEngineModelType()));
                parameters.put("result_text_format", String.valueOf(template.getResultTextFormat()));
                parameters.put("res_type", String.valueOf(template.getResType()));
            }

            // The slice read timeout from the user config is passed to the server as the "timeout"
            // parameter.
            parameters.put("timeout", String.valueOf(userConfig.getSliceReadTimeout()));
            parameters.put("source", String.valueOf(request.getSource()));
            parameters.put("timestamp", String.valueOf(request.getTimestamp()));
            parameters.put("expired", String.valueOf(expireTime));
            parameters.put("nonce", String.valueOf(request.getNonce()));

            if (extraPara != null && !extraPara.isEmpty()) {
                // Extra parameters are added last, so they win over any base key of the same name.
                parameters.putAll(extraPara);
            }

            //鉴权SDK有效性校验
            if (AAIImpl.isAuthorized()) {
                //对之前的请求参数计算md5
                Gson gson = new Gson();
                // For the authorization info, appid is left out of the MD5 over the URL-encoded
                // parameters and put back afterwards, after "extra" has been added.
                String appId = parameters.get("appid");
                parameters.remove("appid");
                String jsonParams = gson.toJson(parameters);
                String params = JsonUtil.jsonToURL(jsonParams);
                String str = "";
                try {
                    str = QCloudSignUtil.encodeHexString(MessageDigest.getInstance("MD5").digest(params.getBytes()));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                String authInfo = QCloudAuthorizeUtil.getAuthInfo(context, str);
                Map<String, String> map = new HashMap<String, String>();
                map.put("auth_info", authInfo);
                // Quotes are escaped, so {"auth_info":"x"} becomes {\"auth_info\":\"x\"} inside
                // the "extra" value.
                String jsonStr = gson.toJson(map).replace("\"", "\\\"");
                parameters.put("extra", jsonStr);
                parameters.put("appid", appId);
            }

            // 原始数据本身包含在body中，不需要放在parameters里面
            parameters.remove(DATA);
            boolean isWebsocket = false;
            if(userConfig.getServerProtocol()== ServerProtocol.ServerProtocolWSS){
                isWebsocket=true;
            }
            return new RequestMessage(baseUrl, parameters, headers,isWebsocket);
        }

    }


    /**
     * Parses a JSON response body into an AudioRecognizeResult; the body's code and message
     * replace the HTTP status and reason.
     */
    class AudioRecognizeResponseParser implements ResponseParser<AudioRecognizeResult> {

        @Override
        public AudioRecognizeResult parse(Response response) throws NetworkException {
            int code = response.code();
            String message = response.message();
            // A missing Set-Cookie header gives an empty cookie, which the success branch ignores.
            String cookie = response.header("Set-Cookie", "");
            String body = null;
            String voiceId = "";
            JSONObject jsonObj = null;
            AudioRecognizeResult audioRecognizeResult=null;
            try {
                body = response.body().string();
                AAILogger.info(logger, "body=" + body);
                if (!TextUtils.isEmpty(body)) {
                    jsonObj = new JSONObject(body);
                    // getInt and getString throw JSONException when code or message is missing,
                    // which is reported as HTTP_BODY_PARA_NOT_EXIST.
                    code = jsonObj.getInt("code");
                    message = jsonObj.getString("message");
                    if (jsonObj.has("voice_id")) {
                        voiceId = jsonObj.getString("voice_id");
                    }
                    // Without the field, seq and slice_type stay -1; silence stays true unless
                    // non-empty text is read.
                    int seq = -1;
                    if (jsonObj.has("seq")) {
                        seq = jsonObj.getInt("seq");
                    }
                    int slice_type = -1;
                    boolean silence = true;
                    if (jsonObj.has("result_list")) {
                        JSONArray array = jsonObj.getJSONArray("result_list");
                        if (array.length() != 0) {
                            // Only the first entry of result_list is read.
                            JSONObject firstObj = array.getJSONObject(0);
                            if (firstObj.has("slice_type")) {
                                slice_type = firstObj.getInt("slice_type");
                            }
                            if (firstObj.has("index")) {
                                // These writes go to fields of the enclosing task shared by every
                                // slice, so a response without them reports values left by another
                                // response.
                                index = firstObj.getInt("index");
                            }
                            if (firstObj.has("voice_text_str")) {
                                current_text = firstObj.getString("voice_text_str");
                                if (!TextUtils.isEmpty(current_text)) {
                                    silence = false;
                                }
                            }
                        }
                    }
                    audioRecognizeResult = new AudioRecognizeResult(voiceId, seq, current_text, code, message, cookie, silence, slice_type, index);
                    // slice_type 2 is reported through onSegmentSuccess while parsing, before the
                    // code is checked by the response handler.
                    if(slice_type==2) {
                        if (audioRecognizeResultListener != null) {
                            audioRecognizeResultListener.onSegmentSuccess(audioRecognizeRequest, audioRecognizeResult, audioRecognizeResult.getIndex());
                        }
                    }
                    return audioRecognizeResult;
                } else {
                    // An empty body counts as a read error, as does an IOException while reading
                    // it.
                    throw new NetworkException(NetworkExceptionType.HTTP_BODY_READ_ERROR);
                }
            } catch (IOException ex) {
                throw new NetworkException(NetworkExceptionType.HTTP_BODY_READ_ERROR);
            } catch (JSONException ex) {
                throw new NetworkException(NetworkExceptionType.HTTP_BODY_PARA_NOT_EXIST);
            }
        }
    }


    /**
     * One queued unit of audio: end 0 marks an ordinary slice and end 1 the end of a voice.
     */
    public static class AudioMessage {

        AudioPcmData audioPcmData;
        String voiceId;
        int seq;
        int end;
        TRSpeexEncoder trSpeexEncoder;

        public AudioMessage(String voiceId, int seq, int end, AudioPcmData audioPcmData) {

            this.voiceId = voiceId;
            this.seq = seq;
            this.end = end;
            this.audioPcmData = audioPcmData;
            // Each message has its own encoder, which is also used for the silent frame of an
            // empty end slice.
            this.trSpeexEncoder = new TRSpeexEncoder();
        }

        public AudioPcmData getAudioPcmData() {
            return audioPcmData;
        }

        public byte[] getSpeexData() {

            // Encodes again on every call; a missing buffer gives an empty array.
            if (audioPcmData == null || audioPcmData.getBuffer() == null) {
                return new byte[0];
            }
            AAILogger.info(logger,"pcm audio data length = " + audioPcmData.getBuffer().length);

            short[] pcmData = audioPcmData.getBuffer();
            byte[] pcmDataInBytes = new byte[pcmData.length * 2];
            // 16位PCM按小端序转换为字节
            for (int i = 0, j = 0; i < pcmData.length; i++, j += 2) {
                // Each sample becomes two bytes, low byte first: 0x1234 gives 0x34 then 0x12, and
                // -2 (0xFFFE) gives 0xFE then 0xFF.
                pcmDataInBytes[j] = (byte) (pcmData[i] & 0xFF);
                pcmDataInBytes[j + 1] = (byte) (pcmData[i] >> 8 & 0xFF);
            }
            byte[] speexData = trSpeexEncoder.processPCMToSpeex(pcmDataInBytes);

            AAILogger.info(logger, "speex audio data length = " + speexData.length);

            return speexData;
        }

    }


    /**
     * RECORDING, RECOGNIZING, FINISH, SUCCEED and CANCEL are set by the handlers above, and FAILED
     * is overwritten by CANCEL at once through cancel(); run() may exit only in SUCCEED or FINISH
     * with no work left, or in CANCEL.
     */
    public enum AudioRecognizeTaskState{

        WAITING(0, "waiting"),
        RECORDING(1, "recording"),
        RECOGNIZING(2, "recognizing"),
        FINISH(3, "finish"),
        FAILED(4, "failed"),
        SUCCEED(5, "succeed"),
        CANCEL(6, "cancel");

        private final int code;
        private final String message;


        AudioRecognizeTaskState(int code, String message){
            this.code = code;
            this.message = message;
        }


        public int getCode() {
            return code;
        }


        public String getMessage() {
            return message;
        }

    }

}
