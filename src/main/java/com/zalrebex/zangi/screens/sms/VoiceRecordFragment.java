/*
 * Drives press-and-hold voice recording on a ProgressRecorder button: ACTION_DOWN starts the
 * record service and the button's recording display, ACTION_UP stops both and decides whether the
 * file is kept, and ACTION_MOVE updates the button's drawing. isRecording links the two halves, so
 * an ACTION_UP acts only after a successful ACTION_DOWN. Results reach the optional RecordListener
 * as a file path, null when the recording is discarded, plus a length in seconds. onPause sends a
 * synthetic ACTION_UP so an in-progress recording finishes before the listener is removed and the
 * service released.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.helpers.NamedTimer;
import com.zalrebex.zangi.extended.ProgressRecorder;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;

import java.util.TimerTask;

public class VoiceRecordFragment extends BaseScreenFragment {

    interface RecordListener {
        void onRecordStarted();
        void onRecordFinished(String path, long duration);
    }

    private ProgressRecorder recorder;
    /**
     * Set when ACTION_DOWN starts a recording and cleared on ACTION_UP, so an ACTION_UP with
     * nothing recording, such as the one sent by onPause, does nothing.
     */
    private boolean isRecording = false;
    private RecordListener recordListener;

    private RecordListener getRecordListener() {
        return recordListener;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.voice_record_fragment, null);
        recorder = rootView.findViewById(R.id.record_btn);
        recorder.setTouchListener(touchListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the touch listener that onPause removes.
        recorder.setTouchListener(touchListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Finish a recording that is still in progress
        recorder.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0f, 0f, 0));
        recorder.setTouchListener(null);
        getRecordService().release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recording starts only when recorder.isRecord() is true; otherwise ACTION_DOWN
                // leaves every field unchanged.
                if (recorder.isRecord()) {
                    isRecording = true;
                    // Locks the screen to its current orientation, landscape or portrait, for the
                    // length of the recording; ACTION_UP releases it with
                    // SCREEN_ORIENTATION_UNSPECIFIED.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    getRecordService().startRecording();
                    recorder.startRecord();

                    if (getRecordListener() != null) {
                        getRecordListener().onRecordStarted();
                    }
                    v.setKeepScreenOn(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isRecording) {
                    recorder.stopRecord();
                    getRecordService().setCompletionCallback(null);
                    isRecording = false;
                    String path = null;
                    // The duration is measured in milliseconds from the recorded file. For
                    // example, 500 takes the short branch, disabling the button at alpha 0x7f for
                    // 1000 ms, and the listener gets a null path and 0 seconds.
                    int duration = getRecordService().getDuration(getRecordService().getFilePath());
                    int sec = 0;
                    if (duration < 700) {
                        // Too short: the button stays disabled for a second
                        new NamedTimer("record timer").schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The timer fires off the UI thread, after the fragment may have
                                // been detached; the null check skips the restore in that case,
                                // and the view calls run through runOnUiThread.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recorder.setButtonAlpha(0xff);
                                            recorder.setTouchListener(touchListener);
                                        }
                                    });
                                }
                            }
                        }, 1000);

                        recorder.setButtonAlpha(0x7f);
                        recorder.setTouchListener(null);
                    } else {
                        // v is the recorder button itself. If it no longer reports recording, any
                        // file is deleted and the listener gets a null path.
                        if (((ProgressRecorder) v).isRecord()) {
                            sec = DisplayUtils.millisToSeconds(duration);
                            // A recording is kept only if it converts to at least one second and
                            // ImageUtils.isFileValid accepts the file; otherwise the file is
                            // deleted and path stays null.
                            boolean isValid = sec >= 1 && ImageUtils.isFileValid(getRecordService().getFilePath());
                            if (isValid) {
                                path = getRecordService().getFilePath();
                            } else {
                                getRecordService().deleteFile(getRecordService().getFilePath());
                            }
                        } else {
                            if (getRecordService().getFilePath() != null) {
                                getRecordService().deleteFile(getRecordService().getFilePath());
                            }
                        }
                    }
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (getRecordListener() != null) {
                        // sec, not the millisecond duration, is passed as the duration argument,
                        // and it is 0 whenever the recording was discarded.
                        getRecordListener().onRecordFinished(path, sec);
                    }
                    v.setKeepScreenOn(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                recorder.moveStateDrawing();
            }
            // Returning true consumes every event, so the button keeps receiving the ACTION_MOVE
            // and ACTION_UP events that follow an ACTION_DOWN.
            return true;
        }
    };

}
