package com.obvalin.plugin

import android.app.Activity
import android.media.MediaRecorder
import com.obvalin.appdata.Constants
import com.obvalin.utility.Utils
import java.io.File

/**
 * Records the microphone into the audio folder, one file per id (<id>.mp3).
 */
class AudioRecorder(private val activity: Activity) {
    private var mediaRecorder: MediaRecorder? = null

    fun startRecording(uniqueId: String) {
        releaseMediaRecorder()
        val recorder = MediaRecorder(activity)
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(Utils.getDirectory(Constants.FileType.AUDIO_FILE).toString() + File.separator + uniqueId + ".mp3")
        recorder.prepare()
        recorder.start()
        mediaRecorder = recorder
    }

    /**
     * Ends the recording, leaving the clip in its file.
     */
    fun stopRecording(uniqueId: String) {
        try {
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            // Stopped before any sound was taken: there is no clip.
            File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "$uniqueId.mp3").delete()
        }
        releaseMediaRecorder()
    }

    fun releaseMediaRecorder() {
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
