/*
 * Turns recorded samples into a WAV file through fixed files in a temp subdirectory. cache appends
 * little-endian samples to a PCM file, mergeFiles copies it, copyWaveFile writes a 44-byte header
 * plus that copy as audio.wav, and deletePcm removes both intermediate files. The steps run in
 * that order, because copyWaveFile reads the merged copy, not the live PCM file. All callers in
 * the process share the same paths.
 */
package com.tencent.aai.audio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * 把录音缓存为wav文件(16 kHz, 单声道, 16位): 录音时追加到pcm文件, 结束后加上wav头
 */
public class WavCache {

    private static final File dir = new File(System.getProperty("java.io.tmpdir"), "aai_wav");
    private static final File pcmFile = new File(dir, "audio.pcm");
    private static final File mergedFile = new File(dir, "merged.pcm");
    private static final File wavFile = new File(dir, "audio.wav");

    public static void deleteAllFiles() {
        // Null when the directory does not exist; subdirectories are not descended into.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void cache(short[] data, int offset, int length) {
        // Recreated on each call, so deleting the files between recordings does not break caching;
        // a write error is printed and those samples are lost.
        dir.mkdirs();
        ByteBuffer bytes = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, length);
        try (FileOutputStream out = new FileOutputStream(pcmFile, true)) {
            out.write(bytes.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void mergeFiles() throws IOException {
        Files.copy(pcmFile.toPath(), mergedFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyWaveFile() throws IOException {
        byte[] pcm = Files.readAllBytes(mergedFile.toPath());
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 + data; the format chunk is PCM
        // (1), mono, 16000 Hz, 16000 × 2 = 32000 bytes a second, 2-byte frames and 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        try (RandomAccessFile out = new RandomAccessFile(wavFile, "rw")) {
            // Truncates an older, longer file before writing.
            out.setLength(0);
            out.write(header.array());
            out.write(pcm);
        }
    }

    public static void deletePcm() {
        pcmFile.delete();
        mergedFile.delete();
    }
}
