/*
 * Reports OTP outcomes: success with an optional task, failure, or dismissal with the entered
 * code.
 */
package com.obvalin.listener

import com.obvalin.model.Task

interface OtpListener {
    fun onOtpSuccess(task: Task?)

    fun onOtpFailure()

    fun onDismiss(isClickedAckBtn: Boolean, otp: String?)
}
