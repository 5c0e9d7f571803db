package com.zalrebex.zangi.core.services.impl;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.util.Log;

import com.zalrebex.zangi.ZangiApplication;

import java.io.File;

/**
 * Records voice messages from the microphone, one take at a time, each into a new AAC file in the
 * app's "voice" folder.
 */
public class VoiceRecordService {

    private static final String TAG = "VoiceRecordService";

    /** Told the file of a take when it stops. */
    public interface CompletionCallback {
        void onRecordCompleted(String filePath);
    }

    private MediaRecorder recorder;
    private String filePath;
    private CompletionCallback completionCallback;

    public void setCompletionCallback(CompletionCallback completionCallback) {
        this.completionCallback = completionCallback;
    }

    /** The file of the current or last take; null before the first one. */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Starts a take in a new file. A take that is still running is stopped first.
     */
    public synchronized void startRecording() {
        stopRecording();
        File dir = new File(ZangiApplication.getContext().getFilesDir(), "voice");
        dir.mkdirs();
        filePath = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            // The take's file, which the recorder then fills.
            new File(filePath).createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e.getMessage());
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends the running take, if any, and tells the completion callback its file. A take stopped
     * right after its start holds no audio; its file then has no duration.
     */
    public synchronized void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop failed: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        if (completionCallback != null) {
            completionCallback.onRecordCompleted(filePath);
        }
    }

    /** Stops a running take and frees the microphone. */
    public void release() {
        stopRecording();
    }

    /** The length of the audio in the file, in milliseconds; 0 when it cannot be read. */
    public int getDuration(String path) {
        if (path == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
