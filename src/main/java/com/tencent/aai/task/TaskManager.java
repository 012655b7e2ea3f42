/*
 * Runs speech recognition requests. Each start builds an AudioRecognizer from the per-call
 * configuration and the user config, wraps it in an AudioRecognizeTask keyed by request id, and
 * runs it on a fixed pool sized to the configured maximum number of concurrent recognitions. When
 * the user config selects WSS, a WebsocketTaskManager is also created and connected for the same
 * id before the task is queued. Both maps are concurrent because the caller's thread, the pool
 * threads and the task callbacks this class receives all touch them. Entries leave the maps when
 * run returns, on cancel, or when a callback reports success, failure or an enabled timeout.
 */
package com.tencent.aai.task;

import android.content.Context;

import com.tencent.aai.audio.AudioRecognizer;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;
import com.tencent.aai.model.type.ServerProtocol;
import com.tencent.aai.task.config.HttpConfig;
import com.tencent.aai.task.config.UserConfig;
import com.tencent.aai.task.config.UserInfo;
import com.tencent.aai.task.listener.AudioRecognizeTaskListener;
import com.tencent.aai.task.model.AudioRecognizeTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 管理识别任务: 为每个请求创建录音和识别任务并在线程池中运行, 任务结束或失败后将其移除
 */
public class TaskManager implements AudioRecognizeTaskListener {

    private final Context context;
    private final UserInfo userInfo;
    private final UserConfig userConfig;
    private final AbsCredentialProvider credentialProvider;
    private final OkHttpClient okHttpClient;
    private final ExecutorService executorService;
    /**
     * Tasks by request id. isAudioRecognizeIdle is true only when this map is empty, so every path
     * that ends a task must remove its entry.
     */
    private final Map<Integer, AudioRecognizeTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Holds a WebSocket manager only for requests started under the WSS protocol; stop uses its
     * presence to decide whether to signal the socket.
     */
    private final Map<Integer, WebsocketTaskManager> websocketTaskManagers = new ConcurrentHashMap<>();

    public TaskManager(Context context, UserInfo userInfo, HttpConfig httpConfig, UserConfig userConfig,
                       AbsCredentialProvider credentialProvider) {
        this.context = context;
        this.userInfo = userInfo;
        this.userConfig = userConfig;
        this.credentialProvider = credentialProvider;
        // One OkHttp client is shared by every task and socket manager, with HttpConfig's
        // millisecond timeouts.
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(httpConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(httpConfig.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(httpConfig.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .build();
        // Requests beyond the configured maximum wait in the fixed pool's unbounded queue until a
        // thread frees up.
        this.executorService = Executors.newFixedThreadPool(userConfig.getMaxAudioRecognizeConcurrentNumber());
    }

    public void startAudioRecognizeRequest(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                           AudioRecognizeStateListener stateListener, AudioRecognizeTimeoutListener timeoutListener,
                                           AudioRecognizeConfiguration config) {
        AudioRecognizer audioRecognizer = new AudioRecognizer.Builder()
                .minNextAudioFlowTimeout(config.getMinAudioFlowSilenceTime())
                .firstAudioFlowTimeout(config.getMaxAudioStartSilenceTime())
                .lastAudioFlowTimeout(config.getMaxAudioFlowSilenceTime())
                .minVolumeCallbackTime(config.getMinVolumeCallbackTime())
                .enableSilentDetect(config.isEnableSilentDetect())
                .enableFirstAudioFlowTimeout(config.isEnableFirstAudioFlow())
                .enableNextAudioFlowTimeout(config.isEnableNextAudioFlow())
                .sensitive(config.getSensitive())
                .sampleRate(userConfig.getSampleFrequency())
                .maxAudioFlowSeq(userConfig.getCookieValidSeq())
                .pcmAudioDataSource(request.getPcmAudioDataSource())
                .build();
        AudioRecognizeTask task = new AudioRecognizeTask(request, audioRecognizer, context, this, okHttpClient,
                credentialProvider, null, userInfo, userConfig);
        task.setAudioRecognizeResultListener(resultListener);
        task.setAudioRecognizeStateListener(stateListener);
        task.setAudioRecognizeTimeoutListener(timeoutListener);
        // Registered before the socket connects and before the task is submitted, so a stop or
        // cancel issued right after this call can find it.
        runningTasks.put(request.getRequestId(), task);
        if (userConfig.getServerProtocol() == ServerProtocol.ServerProtocolWSS) {
            WebsocketTaskManager websocketTaskManager = new WebsocketTaskManager(context, userInfo, okHttpClient, userConfig,
                    task, audioRecognizer, resultListener, credentialProvider);
            websocketTaskManagers.put(request.getRequestId(), websocketTaskManager);
            // The connection is requested before the recording task is handed to the pool.
            websocketTaskManager.websocketConnect(request);
        }
        // Removal after run also covers tasks whose entry no callback removed; removing an absent
        // key does nothing.
        executorService.execute(() -> {
            task.run();
            // Over WSS the results come through the socket, so the task is done when its loop ends.
            runningTasks.remove(request.getRequestId());
            websocketTaskManagers.remove(request.getRequestId());
        });
    }

    /**
     * 结束录音, 已录的语音仍会识别完; WebSocket在其后的语音片上发送结束
     */
    public boolean stopAudioRecognizeRequest(int requestId) {
        AudioRecognizeTask task = runningTasks.get(requestId);
        WebsocketTaskManager websocketTaskManager = websocketTaskManagers.get(requestId);
        // The socket is told to finish only while the task is still registered; once the task has
        // left the map, the manager is left untouched.
        if (task != null && websocketTaskManager != null) {
            websocketTaskManager.readyDisConnectWebsocket();
        }
        // Returns false for an unknown or finished request id; otherwise returns the task's own
        // stop result.
        return task != null && task.stop();
    }

    public boolean cancelAudioRecognizeRequest(int requestId) {
        // Both entries are removed first, so a later stop or the pool thread's cleanup finds
        // nothing. The socket is closed even if the task was already gone.
        AudioRecognizeTask task = runningTasks.remove(requestId);
        WebsocketTaskManager websocketTaskManager = websocketTaskManagers.remove(requestId);
        if (websocketTaskManager != null) {
            websocketTaskManager.disConnectWebsocket();
        }
        return task != null && task.cancel();
    }

    public boolean isAudioRecognizeIdle() {
        return runningTasks.isEmpty();
    }

    public void release() {
        // A ConcurrentHashMap key set can be iterated while cancel removes entries without a
        // ConcurrentModificationException.
        for (Integer requestId : runningTasks.keySet()) {
            cancelAudioRecognizeRequest(requestId);
        }
        // shutdownNow interrupts pool threads still running tasks, then the OkHttp dispatcher and
        // idle connections are released. After this, execute rejects new requests.
        executorService.shutdownNow();
        okHttpClient.dispatcher().executorService().shutdown();
        okHttpClient.connectionPool().evictAll();
    }

    @Override
    public void onSuccess(AudioRecognizeRequest request) {
        // Removes the entry, then stops the task so any remaining recording ends. A second success
        // call for the same id finds nothing and does nothing.
        AudioRecognizeTask task = runningTasks.remove(request.getRequestId());
        if (task != null) {
            task.stop();
        }
    }

    @Override
    public void onFailed(AudioRecognizeRequest request) {
        // Failure only unregisters the task; it is not stopped here.
        runningTasks.remove(request.getRequestId());
    }

    @Override
    public void onStartAudioTimeout(AudioRecognizeRequest request, boolean isEnableTimeout) {
        // A start timeout unregisters the task only when that timeout was enabled; otherwise the
        // task stays listed as running.
        if (isEnableTimeout) {
            runningTasks.remove(request.getRequestId());
        }
    }

    @Override
    public void onEndAudioTimeout(AudioRecognizeRequest request, boolean isEnableTimeout) {
        // Same rule as the start timeout: only an enabled end timeout unregisters the task.
        if (isEnableTimeout) {
            runningTasks.remove(request.getRequestId());
        }
    }
}
