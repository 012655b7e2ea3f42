package com.tencent.qcloudtts.callback;

/**
 * 播放器的回调
 */
public interface QCloudPlayerCallback {

    /** 开始播放第一行 */
    void onTTSPlayStart();

    /** 已播放完缓存的音频, 等待下一行 */
    void onTTSPlayWait();

    /** 恢复播放 */
    void onTTSPlayResume();

    /** 开始播放下一行 */
    void onTTSPlayNext();

    /** 播放停止 */
    void onTTSPlayStop();

    /** 全部播放结束 */
    void onTTSPlayEnd();

    /** 播放到这一行第index个字 */
    void onTTSPlayProgress(String word, int index);

    /** 这一行音频的缓存文件 */
    void onTTSPlayAudioCachePath(String filePath);
}
