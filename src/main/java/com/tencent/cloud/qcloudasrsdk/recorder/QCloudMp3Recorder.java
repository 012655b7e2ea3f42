/*
 * startRecording opens the microphone, the output file and a LAME encoder on the caller's thread,
 * then hands all three to a new thread that owns them until it exits. That thread reads 100 ms of
 * samples at a time, converts them to little-endian bytes, encodes and appends them, and reports
 * progress. After the loop it flushes the encoder and releases everything in finally.
 * stopRecording clears the flag the loop checks and joins the thread.
 */
package com.tencent.cloud.qcloudasrsdk.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone (16 kHz, mono, 16-bit) on its own thread and encodes it as MP3 into one
 * file, reporting the volume, the milliseconds recorded and the file's length as it goes.
 */
public class QCloudMp3Recorder {

    private static final int SAMPLE_RATE = 16000;

    private final String path;
    private RecorderListener listener;
    /**
     * Volatile so the recording thread sees the write from stopRecording; it also stops a second
     * start while recording.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;

    public interface RecorderListener {
        void recordAudioInfo(int volume, int duration, int length);
    }

    public QCloudMp3Recorder(String path) {
        this.path = path;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Starting while recording does nothing.
     */
    public void startRecording() throws IOException {
        if (isRecording) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, SAMPLE_RATE / 5));
        FileOutputStream out = new FileOutputStream(path);
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        isRecording = true;
        audioRecord.startRecording();
        recordThread = new Thread(() -> record(audioRecord, encoder, out));
        recordThread.start();
    }

    private void record(AudioRecord audioRecord, LameEncoder encoder, FileOutputStream out) {
        // 1600 samples per read, which is 100 ms at 16 kHz; the byte buffer is twice that for
        // 16-bit samples.
        short[] pcm = new short[SAMPLE_RATE / 10];
        byte[] pcmBytes = new byte[pcm.length * 2];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        long samples = 0;
        int length = 0;
        try {
            while (isRecording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                // A negative count is an AudioRecord error code. The loop ends, and the file is
                // finished with what was already encoded.
                if (read < 0) {
                    break;
                }
                int max = 0;
                for (int i = 0; i < read; i++) {
                    // Low byte first, matching the little-endian format the encoder was created
                    // with (bigEndian false).
                    pcmBytes[i * 2] = (byte) pcm[i];
                    pcmBytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
                    max = Math.max(max, Math.abs(pcm[i]));
                }
                int encoded = encoder.encodeBuffer(pcmBytes, 0, read * 2, mp3);
                out.write(mp3, 0, encoded);
                samples += read;
                length += encoded;
                if (listener != null && read > 0) {
                    // Volume is the peak magnitude scaled to 0 to 100, so a peak of 16384 gives
                    // 50. Duration is the samples read so far in ms, so 32000 samples give 2000.
                    listener.recordAudioInfo(max * 100 / 32768, (int) (samples * 1000 / SAMPLE_RATE), length);
                }
            }
            // Flushes the samples the encoder still holds; this is skipped if an earlier write
            // threw.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            encoder.close();
            audioRecord.stop();
            audioRecord.release();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns once the file is complete.
     */
    public void stopRecording() throws IOException {
        isRecording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
