/*
 * Each call starts a new encoder; the last frame is zero-padded, and StandInServer.decode reads
 * this length-prefixed framing back.
 */
package com.qq.wx.voice.vad;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the native Speex encoder (libWXVoice): encodes 16 kHz mono 16-bit little-endian
 * PCM with JSpeex (wideband). Each 640-byte frame (padded with zeros) becomes one byte holding the
 * encoded length, then the encoded frame.
 */
public class TRSpeexEncoder {

    private static final int FRAME_BYTES = 640;

    /**
     * Each call is a stream of its own, so the receiver decodes it from a fresh decoder.
     */
    public byte[] processPCMToSpeex(byte[] pcm) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(1, 8, 16000, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] encoded = new byte[FRAME_BYTES];
        for (int offset = 0; offset < pcm.length; offset += FRAME_BYTES) {
            byte[] frame = Arrays.copyOfRange(pcm, offset, offset + FRAME_BYTES);
            encoder.processData(frame, 0, FRAME_BYTES);
            int size = encoder.getProcessedData(encoded, 0);
            out.write(size);
            out.write(encoded, 0, size);
        }
        return out.toByteArray();
    }
}
