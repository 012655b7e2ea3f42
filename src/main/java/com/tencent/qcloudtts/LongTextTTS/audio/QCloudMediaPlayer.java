/*
 * Plays lines of PCM audio one after another on a single background thread, which the first
 * accepted enqueue starts. The caller's enqueue, pausePlay, resumePlay and forceStop share queue,
 * paused and stopped with that thread, always under lock. The thread blocks in lock.wait whenever
 * it is paused or has no line, and every state change calls notifyAll to wake it. For each line
 * the thread reports start or next and writes the whole line to a cache file. It then feeds the
 * line to the AudioTrack in chunks, checking pause and stop between chunks and reporting
 * characters in step with the bytes written.
 */
package com.tencent.qcloudtts.LongTextTTS.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tencent.qcloudtts.callback.QCloudPlayerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Plays queued lines of audio (16 kHz mono 16-bit PCM) in order through an AudioTrack on its own
 * thread. It reports the start of the first line and of each next one, each character as its
 * share of the audio is played, the cache file of each line, running out of audio, resuming and
 * stopping. A stopped player stays stopped.
 */
public class QCloudMediaPlayer {

    private static final int SAMPLE_RATE = 16000;
    /**
     * At 16 kHz, 16-bit mono, 3200 bytes are 1600 samples, or 0.1 s, so pause and stop are checked
     * between writes of at most 0.1 s of audio.
     */
    private static final int CHUNK = 3200;

    private final Object lock = new Object();
    private final LinkedList<Line> queue = new LinkedList<>();
    private final File cacheDir = new File(System.getProperty("java.io.tmpdir"), "qcloudtts");
    private QCloudPlayerCallback callback;
    private Thread playThread;
    private boolean paused = false;
    /**
     * This flag is never cleared, so enqueue ignores lines once it is set and the play thread
     * exits on it.
     */
    private boolean stopped = false;

    private static class Line {
        final ByteBuffer audio;
        final String text;

        Line(ByteBuffer audio, String text) {
            this.audio = audio;
            this.text = text;
        }
    }

    public void setCallback(QCloudPlayerCallback callback) {
        this.callback = callback;
    }

    public void enqueue(ByteBuffer audio, String text) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            queue.add(new Line(audio, text));
            lock.notifyAll();
            // Only the first accepted line creates the thread; later lines just wake it through
            // notifyAll.
            if (playThread == null) {
                playThread = new Thread(this::play, "QCloudMediaPlayer");
                playThread.start();
            }
        }
    }

    public void pausePlay() {
        synchronized (lock) {
            // Pausing sends no notify and no callback. The play thread sees the flag at its next
            // awaitPlaying or next call, so the chunk being written still finishes.
            paused = true;
        }
    }

    public void resumePlay() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        callback.onTTSPlayResume();
    }

    /**
     * @param sync wait until the play thread has ended (not when called on that thread), so that
     *             nothing is reported after the stop
     */
    public void forceStop(boolean sync) {
        Thread thread;
        synchronized (lock) {
            // Setting the flag, clearing the queue and notifying under the lock wakes the thread
            // from either wait; both waits then see stopped and return null or false.
            stopped = true;
            queue.clear();
            lock.notifyAll();
            thread = playThread;
        }
        // Joining the current thread would never return, so a stop issued from a callback on the
        // play thread skips the wait.
        if (sync && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        callback.onTTSPlayStop();
    }

    /**
     * @return the next line, after reporting once that the queue ran dry; null once stopped
     */
    private Line next() throws InterruptedException {
        synchronized (lock) {
            boolean waited = false;
            // Take an empty queue while not paused: the first pass reports onTTSPlayWait once and
            // re-checks the condition, and only later passes wait. While paused nothing is
            // reported; if the queue is still empty after resume, the wait is reported then.
            while (!stopped && (paused || queue.isEmpty())) {
                if (!paused && !waited) {
                    waited = true;
                    callback.onTTSPlayWait();
                    continue;
                }
                lock.wait();
            }
            // Lines still queued at the stop are never returned.
            return stopped ? null : queue.poll();
        }
    }

    /**
     * @return false once stopped; waits while paused
     */
    private boolean awaitPlaying() throws InterruptedException {
        synchronized (lock) {
            while (paused && !stopped) {
                lock.wait();
            }
            return !stopped;
        }
    }

    private String cache(byte[] pcm) throws IOException {
        cacheDir.mkdirs();
        File file = File.createTempFile("tts", ".pcm", cacheDir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file.getPath();
    }

    private void play() {
        // The track buffer is at least one CHUNK, so each write fits in it.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, CHUNK), AudioTrack.MODE_STREAM);
        audioTrack.play();
        boolean started = false;
        try {
            for (Line line; (line = next()) != null; ) {
                if (started) {
                    callback.onTTSPlayNext();
                } else {
                    started = true;
                    callback.onTTSPlayStart();
                }
                // This reads from the buffer's position to its limit and advances the position, so
                // the same ByteBuffer yields no bytes a second time.
                byte[] pcm = new byte[line.audio.remaining()];
                line.audio.get(pcm);
                // The path is reported before any of the line plays, because the whole line is
                // written to the file first.
                callback.onTTSPlayAudioCachePath(cache(pcm));
                int written = 0;
                int spoken = 0;
                // A zero-length line skips this loop, which also keeps the division below from
                // running with pcm.length 0.
                while (written < pcm.length && awaitPlaying()) {
                    int count = audioTrack.write(pcm, written, Math.min(CHUNK, pcm.length - written));
                    // A write that returns an error or zero abandons the rest of this line and
                    // moves on to the next one.
                    if (count <= 0) {
                        break;
                    }
                    written += count;
                    // Characters are reported in proportion to bytes written. With 32000 bytes and
                    // 10 characters, the first 3200-byte chunk makes reached 1, so character 0 is
                    // reported; the last chunk brings reached to 10. The long cast keeps written
                    // times text length from overflowing an int on long lines.
                    for (int reached = (int) ((long) written * line.text.length() / pcm.length); spoken < reached; spoken++) {
                        callback.onTTSPlayProgress(String.valueOf(line.text.charAt(spoken)), spoken);
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        } finally {
            // This runs on a normal end, on a stop, or on a caught exception, so the track is
            // released whenever the thread leaves.
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
