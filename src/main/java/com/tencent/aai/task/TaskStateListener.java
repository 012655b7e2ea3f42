package com.tencent.aai.task;

/**
 * 任务状态的监听器, 交给抽象任务
 */
public interface TaskStateListener {
}
