/*
 * Splits a text into trimmed, non-empty sentences once at construction and hands them out in
 * order. The synchronized methods share one cursor, and setPos steps it back so a line can be
 * retried.
 */
package com.tencent.qcloudtts.LongTextTTS;

import java.util.ArrayList;
import java.util.List;

/**
 * 长文本按句切分成行, 逐行取出合成
 */
public class AudioText {

    private final List<String> lines = new ArrayList<>();
    private int pos = 0;

    /**
     * 在句末标点(。！？；!?; 换行, 以及后跟空白的 .)之后切分, 去掉首尾空白和空行
     */
    public AudioText(String text) {
        if (text == null) {
            return;
        }
        // The split points are zero-width, so punctuation stays with its sentence: "Hi. Ok!"
        // becomes "Hi." and "Ok!". A dot splits only before whitespace, so "3.5" stays whole.
        for (String line : text.split("(?<=[。！？；!?;\\n])|(?<=\\.)(?=\\s)")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
    }

    /**
     * @return 下一行, 没有时为null
     */
    public synchronized String nextLine() {
        return pos < lines.size() ? lines.get(pos++) : null;
    }

    /**
     * @return 最近取出的一行是否为最后一行
     */
    public synchronized boolean isLastLine() {
        // Also true before any call when the text produced no lines.
        return pos >= lines.size();
    }

    /**
     * 退回一行, 下次再取出刚才失败的那一行
     */
    public synchronized void setPos() {
        if (pos > 0) {
            pos--;
        }
    }
}
