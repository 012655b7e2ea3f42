/*
 * Runs one HTTP POST, built from a RequestMessage, on a given ExecutorService and parses a
 * successful response with a ResponseParser. Progress goes to an optional NetworkStateListener.
 * call() moves the task from WAITING to SENDING and runs the OkHttp call synchronously. A null
 * response, an I/O error or a non-success status goes to handleOnRetry, which re-enters call() up
 * to two more times before reporting failure. cancel() sets a flag, then stops both the in-flight
 * OkHttp call and the executor future. The state shared by these paths is taskState, cancelled,
 * currentRetryTimes, result and networkException.
 */
package com.tencent.aai.net;

import com.tencent.aai.log.AAILogger;
import com.tencent.aai.model.AAIResult;
import com.tencent.aai.net.exception.NetworkException;
import com.tencent.aai.net.exception.NetworkExceptionType;
import com.tencent.aai.net.parser.ResponseParser;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络请求的任务类
 * 主要功能：发送数据、重试、取消请求
 */
public class NetworkTask<T extends AAIResult> implements Callable<T> {

    private final Logger logger = LoggerFactory.getLogger(NetworkTask.class);

    /**
     * 状态
     */
    enum NetworkTaskState {

        /**
         * 等待
         */
        WAITING(0, "waiting"),

        /**
         * 正在发送数据
         */
        SENDING(1, "sending"),

        /**
         * 成功收到服务端响应
         */
        SUCCEED(2, "succeed"),

        /**
         * 已被取消
         */
        CANCEL(3, "cancel"),

        /**
         * 正在重试
         */
        RETRY(4, "retry"),

        /**
         * 请求失败
         */
        FAILED(5, "failed");

        private final int code;

        private final String desc;

        NetworkTaskState(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * 请求消息
     */
    private final RequestMessage requestMessage;

    /**
     * 响应解析器
     */
    private final ResponseParser<T> responseParser;

    private final OkHttpClient okHttpClient;

    private final ExecutorService executorService;

    /**
     * 回调
     */
    private NetworkStateListener networkStateListener;

    /**
     * Set by start(), and null until then. cancel() uses it to interrupt the worker thread.
     */
    private Future<T> future;

    private NetworkTaskState taskState;

    /**
     * Replaced on every attempt, so cancel() reaches whichever attempt is running at that moment.
     */
    private Call call;

    /**
     * 任务被取消标志
     */
    private boolean cancelled = false;

    /**
     * 已重试次数
     */
    private int currentRetryTimes = 0;

    /**
     * 最大重试次数
     */
    private final int maxRetryTimes = 2;

    /**
     * Written at the end of call(). handleOnRetry also reads it, so a stored result stops any
     * further retry.
     */
    private T result;

    private NetworkException networkException;

    /**
     * NetworkTask构造函数
     */
    public NetworkTask(ExecutorService executorService, OkHttpClient okHttpClient, RequestMessage requestMessage,
                       ResponseParser<T> responseParser) {
        this.executorService = executorService;
        this.okHttpClient = okHttpClient;
        this.requestMessage = requestMessage;
        this.responseParser = responseParser;
        this.taskState = NetworkTaskState.WAITING;
    }

    /**
     * 设置回调
     */
    public void setNetworkStateListener(NetworkStateListener networkStateListener) {
        this.networkStateListener = networkStateListener;
    }

    /**
     * 请求
     */
    public T start() throws NetworkException {
        // Submits this task and returns the current value of result without waiting on the future.
        // The outcome of the run is reported through the listener callbacks.
        future = executorService.submit(this);
        return result;
    }

    /**
     * 取消任务
     */
    public boolean cancel() {
        // A repeated cancel returns false and sends no second onCancel.
        if (cancelled) {
            AAILogger.warn(logger, "the network task has been cancelled before..");
            return false;
        }
        // The flag is set before call.cancel(). The IOException that cancelling makes the worker's
        // execute() throw is therefore not treated as a retryable error.
        cancelled = true;
        if (null != call) {
            call.cancel();
        }

        // 中断当前请求
        boolean isCancelled = false;
        if (future != null) {
            // true interrupts the worker if it is running. The result is false when the task has
            // already finished or was never submitted.
            isCancelled = future.cancel(true);
        }
        // The listener is told even when the future could not be cancelled; isCancelled says which
        // case occurred.
        handleOnCancel(isCancelled);

        if (future != null && future.isCancelled()) {
            AAILogger.info(logger, "the network cancelled success..");
        } else {
            AAILogger.info(logger, "the network cancelled failed..");
        }

        return isCancelled;
    }

    private void handleOnSend() {
        taskState = NetworkTaskState.SENDING;
        if (null != networkStateListener) {
            networkStateListener.onSend(requestMessage);
        }
    }

    private void handleOnResponse(T result) {
        AAILogger.info(logger, "handle on response in network task.");
        taskState = NetworkTaskState.SUCCEED;
        if (null != networkStateListener) {
            networkStateListener.onResponse(requestMessage, result);
        }
    }

    /**
     * Worked case: the first failure raises the count from 0 to 1 and re-enters call(). The second
     * raises it from 1 to 2 and re-enters again. The third sees 2, which is not below
     * maxRetryTimes, and goes to handleOnFail. That makes three attempts at most. Each retry runs
     * recursively on the same thread, and call() accepts re-entry only because taskState is RETRY.
     */
    private void handleOnRetry(NetworkException exception) {
        AAILogger.debug(logger, "handle on retry. times = " + currentRetryTimes);
        if (taskState != NetworkTaskState.RETRY) {
            taskState = NetworkTaskState.RETRY;
        }
        if (currentRetryTimes < maxRetryTimes && result == null) {
            currentRetryTimes++;
            if (null != networkStateListener) {
                networkStateListener.onRetry(requestMessage, currentRetryTimes);
            }
            call();
        } else {
            handleOnFail(exception);
        }
    }

    /**
     * Reports the failure and keeps the exception on the task, with the state left as FAILED.
     */
    private void handleOnFail(NetworkException exception) {
        taskState = NetworkTaskState.FAILED;
        if (null != networkStateListener) {
            networkStateListener.onFail(requestMessage, exception);
        }
        this.networkException = exception;
    }

    /**
     * Sets FAILED but stores no exception. When the task is not cancelled, call() next runs
     * handleOnRetry, which switches the state to RETRY.
     */
    private void handleOnHttpFail(int code, String message) {
        taskState = NetworkTaskState.FAILED;
        if (null != networkStateListener) {
            networkStateListener.onHttpFail(requestMessage, code, message);
        }
    }

    private void handleOnCancel(boolean isCanceled) {
        taskState = NetworkTaskState.CANCEL;
        if (null != networkStateListener) {
            networkStateListener.onCancel(requestMessage, isCanceled);
        }
    }

    public NetworkTaskState getTaskState() {
        return taskState;
    }

    public RequestMessage getRequestMessage() {
        return requestMessage;
    }

    @Override
    public T call() {
        // Only a fresh task, or one re-entered from handleOnRetry, may run. Any other state
        // (SENDING, SUCCEED, FAILED or CANCEL) returns null at once.
        if (taskState != NetworkTaskState.WAITING && taskState != NetworkTaskState.RETRY) {
            AAILogger.info(logger, "the network task has been executed or is not retrying..");
            return null;
        }
        // onSend fires only on the first attempt. Retries arrive in the RETRY state and skip it.
        if (taskState == NetworkTaskState.WAITING) {
            handleOnSend();
        }

        // URL, headers and body are rebuilt from the same RequestMessage on each attempt. A
        // RequestBody must be set before the task runs, because OkHttp requires a body for POST.
        String url = requestMessage.buildServerUrl();
        Headers headers = Headers.of(requestMessage.getHeaders());
        RequestBody requestBody = requestMessage.getRequestBody();
        Request.Builder builder = new Request.Builder();
        Request httpRequest = builder.url(url).headers(headers).post(requestBody).build();

        AAILogger.debug(logger, "prepare send a http request.");

        Response response = null;
        T aaiResult = null;
        try {
            // execute, 和服务端进行交互
            call = okHttpClient.newCall(httpRequest);
            response = call.execute();
            // Treated like a connection failure and retried.
            if (response == null) {
                AAILogger.warn(logger, "the server response is null.");
                handleOnRetry(new NetworkException(NetworkExceptionType.SERVER_CONNECT_FAILED));
                return null;
            }
            if (response.isSuccessful()) {
                AAILogger.info(logger, "http response is success..");
                try {
                    // A parse failure goes straight to onFail with no retry.
                    aaiResult = responseParser.parse(response);
                } catch (NetworkException e) {
                    AAILogger.warn(logger, "transfer http response to aai result failed..");
                    handleOnFail(e);
                    return null;
                }
                handleOnResponse(aaiResult);
            } else {
                AAILogger.error(logger, "HTTP code is error, code=" + response.code() + ", message=" + response.message());
                // The listener first gets onHttpFail, then either onRetry, or onFail once retries
                // are used up. When cancelled, control falls through and null is returned.
                handleOnHttpFail(response.code(), response.message());
                if (!cancelled) {
                    handleOnRetry(new NetworkException(response.code(), response.message()));
                    return null;
                }
            }
        } catch (IOException e) {
            // When cancelled, the exception is expected from call.cancel(). Control falls through
            // to return null without a retry.
            if (!cancelled) {
                e.printStackTrace();
                AAILogger.warn(logger, "task execute with exception, the network task is retry..");
                handleOnRetry(new NetworkException(NetworkExceptionType.SERVER_CONNECT_FAILED));
                return null;
            }
        } finally {
            if (response != null) {
                // Runs on every path. Nested retry attempts execute inside the try, so this
                // response body stays open until they return.
                response.body().close();
            }
        }
        // Reached after a parsed response, or with null after a failure on a cancelled task.
        result = aaiResult;
        return aaiResult;
    }
}
