/*
 * Stand-in for the device's audio decoder and speaker, which can't be had here: a clip plays for
 * as long as its file lasts at the microphone stand-in's rate (a remote clip for ten seconds).
 */
package com.obvalin.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowSpeakerPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        long duration = file.exists() ? file.length() * 1000 / ShadowMicrophoneRecorder.BYTES_PER_SECOND : 10000;
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) duration, 0));
        super.setDataSource(path);
    }
}
