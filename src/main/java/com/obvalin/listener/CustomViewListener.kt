package com.obvalin.listener

import android.view.View
import com.obvalin.model.CustomField
import com.obvalin.model.Task

/**
 * What the custom field views ask of the screen that shows them.
 */
interface CustomViewListener {
    fun getCurrentTask(): Task?

    fun setBarcodeRequestCode(barcodeRequestCode: Int)

    fun setBarcodeView(view: View)

    fun setCustomFieldPosition(customFieldViewPosition: CustomField)

    fun scanBarcodePopup(message: String)

    fun deleteCustomFieldImage(position: Int)

    fun deleteCustomFieldDocument(position: Int)

    fun increaseHitCount(message: String, uniqueId: String, fieldType: Int)

    fun decreaseHitCount(uniqueId: String)

    fun stopPlayer()

    fun onTaskDeleted(message: String?)

    fun openAddCaptionsActivity(image: String, requestCode: Int)
}
