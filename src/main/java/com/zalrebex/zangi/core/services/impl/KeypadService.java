package com.zalrebex.zangi.core.services.impl;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The key tones of the dial pads, reached as the engine's getKeypadService().
 */
public class KeypadService {

    private static final int TONE_LENGTH_MS = 150;

    private ToneGenerator toneGenerator;

    /**
     * Plays the DTMF tone of a key: 0-9 for the digits, 10 for "*" and 11 for "#" (the same
     * numbers as ToneGenerator's TONE_DTMF_0 … TONE_DTMF_9, TONE_DTMF_S and TONE_DTMF_P).
     */
    public synchronized void onDigitPressed(int digit) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
        }
        toneGenerator.startTone(digit, TONE_LENGTH_MS);
    }
}
