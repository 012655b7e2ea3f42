/*
 * Records audio to MP3 files through QCloudMp3Recorder as an Android service that bound clients
 * drive. A client gets the instance through MsgBinder, may set a status listener, then calls
 * startRecord and stopRecordingAndConvertFile in turn. The isRecording flag makes a repeated call
 * of either return without effect. Stopping passes the file path to the listener, requests a media
 * scan and drops the recorder, so the next start writes a new time-named file.
 */
package com.tencent.cloud.qcloudasrsdk.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.cloud.qcloudasrsdk.recorder.QCloudMp3Recorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Registered as the recorder's listener in startRecord, so recorder progress arrives in
 * recordAudioInfo.
 */
public class QCloudAudioMp3RecoderService extends Service implements QCloudMp3Recorder.RecorderListener {

    private static final String TAG  = QCloudAudioMp3RecoderService.class.getSimpleName();
    private boolean isRecording = false;
    private QCloudMp3Recorder mp3Recorder;
    private String mp3Folder = null;
    /**
     * Path of the file being or last recorded, read by the stop method for the listener and the
     * media scan.
     */
    private String mp3Path = null;
    private long startTime;
    private OnAudioStatusUpdateListener audioStatusUpdateListener;

    private Handler mHandler =  new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }
    };

    public QCloudAudioMp3RecoderService() {
        // Uses the JVM temp directory property, or "." if unset, plus a trailing separator because
        // file names are appended by plain concatenation; "/tmp" gives "/tmp/recordmp3/".
        this(new File(System.getProperty("java.io.tmpdir", ".")).getPath() + "/recordmp3/");
    }

    public QCloudAudioMp3RecoderService(String filePath) {

        Log.e("audio path ", "audio path " + filePath);
        File path = new File(filePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        this.mp3Folder = filePath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that only returns this instance, so clients call the service
        // directly within the same process.
        return new QCloudAudioMp3RecoderService.MsgBinder();
    }

    public class MsgBinder extends Binder {
        public QCloudAudioMp3RecoderService getService() {
            return QCloudAudioMp3RecoderService.this;
        }
    }

    /**
     * 开始录音 使用mp3压缩
     */
    public boolean startRecord() throws IOException {
        if (isRecording) {
            return isRecording;
        }
        startTime = System.currentTimeMillis();
        // A new file, named by the current time to the millisecond, is created only when no
        // recorder is held.
        if (mp3Recorder == null) {
            //为了区分，文件名可通过规则来定义
            String fileName = getCurrentTime();
            mp3Path = mp3Folder + fileName + ".mp3";
            System.out.println("path "+ mp3Path);
            mp3Recorder = new QCloudMp3Recorder(mp3Path);
            mp3Recorder.setListener(this);
            mp3Recorder.startRecording();
        } else {
            mp3Recorder.startRecording();
            Toast.makeText(QCloudAudioMp3RecoderService.this, "正在录音!", Toast.LENGTH_SHORT).show();
        }
        // Set once the recorder has started: a start that throws leaves nothing to stop.
        isRecording =true;
        return isRecording;
    }

    /**
     * 停止录音
     */
    public boolean stopRecordingAndConvertFile() throws IOException {
        if (!isRecording) {
            return isRecording;
        }
        // Cleared before stopRecording, so if that throws the recorder is kept and the next start
        // reuses it.
        isRecording = false;
        mp3Recorder.stopRecording();
        if (null != audioStatusUpdateListener)
            audioStatusUpdateListener.onStop(mp3Path);

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(mp3Path));
        intent.setData(uri);
        sendBroadcast(intent);
        mp3Recorder = null;
        return isRecording;
    }

    public void stop() {

    }

    public  interface OnAudioStatusUpdateListener {
        void recordAudioData(int volume, int duration, int length);

        void onStop(String filePath);
    }

    public static String getCurrentTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; this
        // yields 17 digits, down to the millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(System.currentTimeMillis());
    }

    @Override
    public void recordAudioInfo(int volume, int duration, int length) {
        Log.e(TAG, "duration " + duration + " length " + length);
        if (null != audioStatusUpdateListener) {
            audioStatusUpdateListener.recordAudioData(volume, duration, length);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it and null turns forwarding off.
     */
    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        this.audioStatusUpdateListener = audioStatusUpdateListener;
    }
}
