/*
 * Builds 16 kHz mono 16-bit test audio: voiced tones, silences, and a WAV file that joins any
 * sequence of them. Other tests feed the WAV bytes to WavAudioDataSource.
 */
package com.tencent.aai;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio for the tests: 16 kHz buzzes (voiced) and silences, as samples or as a WAV file.
 */
public class TestAudio {

    /**
     * 16 samples per millisecond at 16 kHz, so tone(600) gives 9600 samples. Each sample ramps
     * from -8000 up to 7840 over 100 samples, then repeats.
     */
    public static short[] tone(int ms) {
        short[] samples = new short[ms * 16];
        for (int i = 0; i < samples.length; i++) {
            // a 160 Hz sawtooth: a buzz with the harmonics of a voice
            samples[i] = (short) (16000 * ((i % 100) / 100.0 - 0.5));
        }
        return samples;
    }

    public static short[] silence(int ms) {
        // All-zero samples, 16 per millisecond.
        return new short[ms * 16];
    }

    public static byte[] wav(short[]... parts) {
        int length = 0;
        for (short[] part : parts) {
            length += part.length;
        }
        // A 44-byte header plus 2 bytes per sample; tone(600) alone gives 44 + 19200 = 19244
        // bytes. Little-endian order is what the WAV format requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk is 16 bytes: PCM format 1, one
        // channel, 16000 Hz, 32000 bytes per second (16000 × 2), 2-byte blocks and 16 bits per
        // sample. The data chunk follows with its byte length.
        wav.put("RIFF".getBytes()).putInt(36 + length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(length * 2);
        for (short[] part : parts) {
            for (short sample : part) {
                wav.putShort(sample);
            }
        }
        return wav.array();
    }
}
