package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.obvalin.R
import com.obvalin.model.AddBarcodeItem

/**
 * One barcode of a task: a saved barcode is shown as it stands, a new one as an empty field.
 * Sending barcodes comes with the notes and barcodes issue.
 */
class AddBarcodeView(private val activity: Activity) {

    fun render(item: AddBarcodeItem): View {
        val etBarcode = LayoutInflater.from(activity).inflate(R.layout.layout_add_note, null) as EditText
        etBarcode.setText(item.note)
        etBarcode.isEnabled = item.note.isEmpty()
        return etBarcode
    }

    fun addNote(item: AddBarcodeItem) {
    }
}
