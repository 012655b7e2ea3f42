/*
 * Sends one RequestMessage built by the subclass. WebSocket messages go straight over the given
 * socket, while HTTP ones run through a NetworkTask on the given executor, whose events are
 * forwarded to the abstract handleOn hooks. start returns the NetworkTask's result for HTTP and
 * null otherwise. run is the Runnable entry point and turns a thrown TaskException into a
 * handleOnNetworkFail call with a null message. Subclasses supply the message and every reaction;
 * this class has no retry or parsing logic of its own.
 */
package com.tencent.aai.task.model;

import com.tencent.aai.model.AAIResult;
import com.tencent.aai.net.NetworkStateListener;
import com.tencent.aai.net.NetworkTask;
import com.tencent.aai.net.RequestMessage;
import com.tencent.aai.net.exception.NetworkException;
import com.tencent.aai.net.parser.ResponseParser;
import com.tencent.aai.task.TaskStateListener;
import com.tencent.aai.task.exception.TaskException;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okio.ByteString;

/**
 * 一次网络请求的任务: http消息交给 NetworkTask 发送, WebSocket消息作为一个二进制帧发送
 */
public abstract class AbsNetworkTask<T, R extends AAIResult> extends AbsRunnableTask {

    protected final T request;
    private final ResponseParser<R> responseParser;
    private final OkHttpClient okHttpClient;
    private final WebSocket webSocket;
    private final ExecutorService executorService;
    /**
     * Set only when an HTTP message is sent. It stays null for WebSocket messages and when no
     * message is built, so cancel then returns false.
     */
    private NetworkTask<R> networkTask;

    public AbsNetworkTask(T request, ResponseParser<R> responseParser, OkHttpClient okHttpClient, WebSocket webSocket,
                          ExecutorService executorService, TaskStateListener taskStateListener) {
        super(taskStateListener);
        this.request = request;
        this.responseParser = responseParser;
        this.okHttpClient = okHttpClient;
        this.webSocket = webSocket;
        this.executorService = executorService;
    }

    /**
     * @return 要发送的消息, 参数有误时为null, 此时不发送
     */
    protected abstract RequestMessage getRequestMessage() throws TaskException;

    protected abstract void handleOnNetworkSend(RequestMessage requestMessage);

    protected abstract void handleOnNetworkResponse(RequestMessage requestMessage, R result);

    protected abstract void handleOnNetworkRetry(RequestMessage requestMessage, int retryTimes);

    protected abstract void handleOnHttpFail(RequestMessage requestMessage, int code, String message);

    protected abstract void handleOnNetworkFail(RequestMessage requestMessage, NetworkException networkException);

    protected abstract void handleOnNetworkCancel(RequestMessage requestMessage, boolean isSuccess);

    @Override
    public Object start() throws TaskException {
        RequestMessage requestMessage = getRequestMessage();
        if (requestMessage == null) {
            return null;
        }
        // WebSocket messages need no parser or listener. Nothing is sent when no socket was given,
        // and start still returns null.
        if (requestMessage.isWebsocket()) {
            if (webSocket != null) {
                webSocket.send(ByteString.of(requestMessage.getUploadData()));
                // The audio goes out as one binary frame. On the last slice (end 1), a JSON text
                // frame of type end follows on the same socket.
                if (requestMessage.getEnd() == 1) {
                    webSocket.send("{\"type\": \"end\"}");
                }
            }
            return null;
        }
        // A new NetworkTask is made per start, so calling start twice replaces the reference and
        // cancel reaches only the latest one.
        networkTask = new NetworkTask<>(executorService, okHttpClient, requestMessage, responseParser);
        networkTask.setNetworkStateListener(new NetworkStateListener<R>() {
            @Override
            public void onSend(RequestMessage requestMessage) {
                handleOnNetworkSend(requestMessage);
            }

            @Override
            public void onResponse(RequestMessage requestMessage, R result) {
                handleOnNetworkResponse(requestMessage, result);
            }

            @Override
            public void onRetry(RequestMessage requestMessage, int currentCount) {
                handleOnNetworkRetry(requestMessage, currentCount);
            }

            @Override
            public void onHttpFail(RequestMessage requestMessage, int httpResultCode, String httpRequestDesc) {
                handleOnHttpFail(requestMessage, httpResultCode, httpRequestDesc);
            }

            @Override
            public void onFail(RequestMessage requestMessage, NetworkException exception) {
                handleOnNetworkFail(requestMessage, exception);
            }

            @Override
            public void onCancel(RequestMessage requestMessage, boolean isCanceled) {
                handleOnNetworkCancel(requestMessage, isCanceled);
            }
        });
        try {
            // Codes and messages carry over unchanged into TaskException, and run converts them
            // back.
            return networkTask.start();
        } catch (NetworkException e) {
            throw new TaskException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public boolean cancel() {
        return networkTask != null && networkTask.cancel();
    }

    @Override
    public void run() {
        try {
            start();
        } catch (TaskException e) {
            // No request message is available here, so the fail handler receives null and must
            // allow for it.
            handleOnNetworkFail(null, new NetworkException(e.getCode(), e.getMessage()));
        }
    }
}
