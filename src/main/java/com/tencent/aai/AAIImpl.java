package com.tencent.aai;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tencent.aai.audio.common.VoiceIdFactory;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;
import com.tencent.aai.task.TaskManager;
import com.tencent.aai.task.config.HttpConfig;
import com.tencent.aai.task.config.UserConfig;
import com.tencent.aai.task.config.UserInfo;

/**
 * SDK访问入口
 */

public class AAIImpl implements AAI {

    private final Context context;
    private final int appid;
    private final int projectId;
    private final String secretId;
    private final TaskManager taskManager;
    private final AbsCredentialProvider credentialProvider;

    public AAIImpl(Context context, int appid, int projectId, String secretId, AbsCredentialProvider credentialProvider) throws ClientException {
        this.context = context;
        this.appid = appid;
        this.projectId = projectId;
        this.secretId = secretId;
        // 获取 DeviceId
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Android's getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException
        // without it, so it is asked before the task manager is built.
        VoiceIdFactory.setDeviceId(telephonyManager.getDeviceId());
        UserInfo userInfo = new UserInfo(appid, projectId, secretId);
        // ClientConfiguration is read here, once per instance, so its settings must be in place
        // before this constructor runs.
        UserConfig userConfig = new UserConfig(ClientConfiguration.getMaxAudioRecognizeConcurrentNumber(),
                ClientConfiguration.getMaxRecognizeSliceConcurrentNumber(), ClientConfiguration.getAudioRecognizeSliceTimeout(),
                ClientConfiguration.getAudioSampleFrequency(), ClientConfiguration.getCookieValidSeq(), ClientConfiguration.isServerProtocolHttps());
        HttpConfig httpConfig = new HttpConfig(ClientConfiguration.getAudioRecognizeConnectTimeout(), ClientConfiguration.getAudioRecognizeReadTimeout(),
                ClientConfiguration.getAudioRecognizeWriteTimeout());
        // All start, stop, cancel and release calls go through this one task manager.
        this.taskManager = new TaskManager(context, userInfo, httpConfig, userConfig, credentialProvider);
        this.credentialProvider = credentialProvider;
    }

    /**
     * Whether this device holds an authorization from the separate IoT authorization SDK. This SDK
     * does not hold that SDK, so no device is authorized and requests carry no auth_info.
     */
    public static boolean isAuthorized() {
        return false;
    }

    /**
     * 启动录音识别任务, 传入监听器, 默认配置信息, 并在录音识别结果回调中返回识别结果
     *
     * @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener) {
        // Uses a default configuration built with no builder settings.
        AudioRecognizeConfiguration config = new AudioRecognizeConfiguration.Builder().build();
        this.startAudioRecognize(request, listener, config);
    }

    /**
     * 启动录音识别任务, 传入监听器, 自定义配置信息, 并在录音识别结果的回调中返回识别结果
     *  @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     * @param config   识别配置，包含引擎类型、语音分段配置
     */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener, AudioRecognizeConfiguration config) {
        // A null config falls back to the default one, the same as the two-argument overload.
        if (config == null) {
            config = new AudioRecognizeConfiguration.Builder().build();
        }
        // This overload has no state or timeout listeners, so null is passed for both.
        this.taskManager.startAudioRecognizeRequest(request, listener, null, null, config);
    }

    /**
     * 启动录音识别任务, 传入监听器, 自定义配置信息, 并在录音识别结果的回调中返回识别结果
     *  @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     * @param config   识别配置，包含引擎类型、语音分段配置
     */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener, AudioRecognizeStateListener stateListener, AudioRecognizeTimeoutListener timeoutListener, AudioRecognizeConfiguration config) {
        // A null config falls back to the default one; null state or timeout listeners are passed
        // on as given.
        if (config == null) {
            config = new AudioRecognizeConfiguration.Builder().build();
        }
        this.taskManager.startAudioRecognizeRequest(request, listener, stateListener, timeoutListener, config);
    }

    /**
     * 结束录音识别任务
     *
     * @param requestId 录音识别请求ID
     * @return true - 关闭成功
     */
    public boolean stopAudioRecognize(int requestId) {
        // Returns whatever the task manager reports for this request id.
        return this.taskManager.stopAudioRecognizeRequest(requestId);
    }

    /**
     * 取消录音识别任务
     *
     * @param requestId 录音识别请求ID
     * @return true - 取消成功
     */
    public boolean cancelAudioRecognize(int requestId) {
        return this.taskManager.cancelAudioRecognizeRequest(requestId);
    }

    /**
     * 录音识别空闲状态
     *
     * @return true - 空闲
     */
    public boolean isAudioRecognizeIdle() {
        return this.taskManager.isAudioRecognizeIdle();
    }

    /**
     * 释放连接资源
     */
    public void release() {
        // Releases the task manager's resources.
        this.taskManager.release();
    }

}
