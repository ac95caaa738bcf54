/*
 * Stand-in for the device's microphone, which can't be had here: a recording writes silence to
 * its output file, as much as an AAC recorder at 128 kbit/s writes for the time it ran.
 */
package com.obvalin.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {
    static final int BYTES_PER_SECOND = 16000;
    private long startTime;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startTime = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) ((SystemClock.elapsedRealtime() - startTime) * BYTES_PER_SECOND / 1000)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
