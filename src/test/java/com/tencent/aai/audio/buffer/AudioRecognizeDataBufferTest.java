/*
 * Tests AudioRecognizeDataBuffer, which cuts each voice id's appended samples into fixed slices
 * reported through the buffer listener, and FixSizeAudioDataBuffer, which keeps only its newest
 * samples. Samples carry their own index as value, so each printed slice shows exactly which input
 * went where.
 */
package com.tencent.aai.audio.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Slicing of a voice's audio, and the pre-roll buffer.
 */
public class AudioRecognizeDataBufferTest {

    /**
     * samples(3, 6) gives [3, 4, 5]: each value equals its position in an imagined stream starting
     * at 0.
     */
    private static short[] samples(int from, int to) {
        short[] data = new short[to - from];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) (from + i);
        }
        return data;
    }

    @Test
    public void fullSlicesGoOutAsAppendedAndTheRestWhenTheVoiceFinishes() {
        List<String> slices = new ArrayList<>();
        // The reported slices below hold four samples each.
        AudioRecognizeDataBuffer buffer = new AudioRecognizeDataBuffer(4, 2);
        buffer.setAudioRecognizeBufferListener(new AudioRecognizeBufferListener() {
            public boolean onSliceComplete(String voiceId, int seq, AudioPcmData data) {
                slices.add(voiceId + " " + seq + " " + Arrays.toString(data.getBuffer()));
                return true;
            }

            public void onVoiceComplete(String voiceId, int seq, AudioPcmData data) {
                slices.add(voiceId + " end " + seq + " " + Arrays.toString(data.getBuffer()));
            }
        });
        buffer.addAudioFlowDataBuffer("a");
        buffer.addAudioFlowDataBuffer("b");
        // Offset 2 and length 9 take values 2 to 10. Two full slices, [2..5] and [6..9], are
        // reported, and 10 waits as a partial slice of one sample. The return value 2 is the count
        // of full slices for "a" so far.
        assertEquals(2, buffer.append("a", samples(0, 12), 2, 9));
        // Three samples for "b" fill no slice, so it returns 0 and reports nothing. Each voice id
        // has its own buffer.
        assertEquals(0, buffer.append("b", samples(0, 3), 0, 3));
        assertEquals(1, buffer.getAudioFlowState("a").getLastSliceSize());
        // The waiting 10 plus 11, 12 and 13 complete slice seq 2, leaving 14 behind. The return
        // value is 3, the running count for "a" rather than the slices made by this call.
        assertEquals(3, buffer.append("a", samples(11, 15), 0, 4));
        assertFalse(buffer.getAudioFlowState("a").isFinish());
        // Finishing reports the leftover [14] through onVoiceComplete with the next seq, 3. "b" is
        // never finished, so nothing of it appears.
        buffer.finish("a");
        assertEquals(List.of("a 0 [2, 3, 4, 5]", "a 1 [6, 7, 8, 9]", "a 2 [10, 11, 12, 13]", "a end 3 [14]"), slices);
        assertTrue(buffer.getAudioFlowState("a").isFinish());
        // The stored flow starts at value 2, so index i holds 2 + i. Indices 1 up to 10
        // (exclusive) give values 3 to 11.
        assertArrayEquals(samples(3, 12), buffer.getAudioFlowData("a", 1, 10));
        // After clear the voice id has no state at all, not just an empty one.
        buffer.clear("a");
        assertNull(buffer.getAudioFlowState("a"));
    }

    @Test
    public void thePreRollKeepsOnlyTheLatestSamples() {
        // Capacity of 4 samples.
        FixSizeAudioDataBuffer preRoll = new FixSizeAudioDataBuffer(4);
        preRoll.append(samples(0, 3));
        assertArrayEquals(samples(0, 3), preRoll.getCachedAudioData());
        preRoll.append(samples(3, 6));
        // The second append overflows the capacity, so the oldest samples, 0 and 1, are dropped.
        assertArrayEquals(samples(2, 6), preRoll.getCachedAudioData());
        preRoll.append(samples(6, 12));
        // An append longer than the capacity keeps only its own last four samples, 8 to 11.
        assertArrayEquals(samples(8, 12), preRoll.getCachedAudioData());
        preRoll.clear();
        assertEquals(0, preRoll.getLength());
    }
}
