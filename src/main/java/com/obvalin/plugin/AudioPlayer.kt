/*
 * Keeps at most one MediaPlayer. startPlayAudio releases any old player, then builds and starts a
 * new one and keeps it for the getters. The getters read false or 0 while no player exists.
 */
package com.obvalin.plugin

import android.app.Activity
import android.media.MediaPlayer
import com.obvalin.listener.OnAudioListener
import java.io.File

/**
 * Plays a clip: its local file while that is on the device, else its address.
 */
class AudioPlayer(private val activity: Activity) {
    private var mediaPlayer: MediaPlayer? = null

    val isAudioPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    val duration: Int
        get() = mediaPlayer?.duration ?: 0

    var currentPosition: Int
        get() = mediaPlayer?.currentPosition ?: 0
        set(position) {
            mediaPlayer?.seekTo(position)
        }

    fun reset() {
        // Releasing frees the native player; setting the field to null makes the getters fall back
        // to their defaults.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun startPlayAudio(position: Int, url: String, localPath: String, onCompletionListener: MediaPlayer.OnCompletionListener, onAudioListener: OnAudioListener) {
        reset()
        val player = MediaPlayer()
        player.setDataSource(if (File(localPath).exists()) localPath else url)
        player.setOnCompletionListener(onCompletionListener)
        // prepare runs synchronously, so a remote address blocks the calling thread until it is
        // ready. If setDataSource or prepare throws, mediaPlayer stays null because reset has
        // already cleared it.
        player.prepare()
        player.seekTo(position)
        player.start()
        mediaPlayer = player
        // The listener hears of the start only after playback has begun.
        onAudioListener.onStart()
    }

    /**
     * Pauses, keeping the position for currentPosition and the next start.
     */
    fun stopPlay() {
        if (isAudioPlaying) mediaPlayer!!.pause()
    }
}
