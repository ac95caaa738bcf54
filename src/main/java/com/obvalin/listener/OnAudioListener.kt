/*
 * Signals a start through onStart, the only callback this listener has.
 */
package com.obvalin.listener

interface OnAudioListener {
    fun onStart()
}
