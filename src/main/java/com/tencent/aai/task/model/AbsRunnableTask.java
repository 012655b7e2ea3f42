/*
 * Base for runnable tasks that must implement start, stop and cancel. It keeps the
 * TaskStateListener given at construction and a task id that subclasses may set, which defaults to
 * 0.
 */
package com.tencent.aai.task.model;

import com.tencent.aai.task.TaskStateListener;
import com.tencent.aai.task.exception.TaskException;

/**
 * 可执行的任务: 启动, 结束, 取消
 */
public abstract class AbsRunnableTask implements Runnable {

    protected int taskId;

    protected final TaskStateListener taskStateListener;

    public AbsRunnableTask(TaskStateListener taskStateListener) {
        this.taskStateListener = taskStateListener;
    }

    public int getTaskId() {
        return taskId;
    }

    public abstract Object start() throws TaskException;

    public abstract boolean stop();

    public abstract boolean cancel();
}
