package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.obvalin.R
import com.obvalin.model.AddNoteItem

/**
 * One note of a task: a saved note is shown as it stands, a new one as an empty field to type in.
 * Saving notes comes with the notes and barcodes issue.
 */
class AddNotesView(private val activity: Activity) {

    fun render(item: AddNoteItem): View {
        val etNote = LayoutInflater.from(activity).inflate(R.layout.layout_add_note, null) as EditText
        etNote.setText(item.note)
        etNote.isEnabled = item.note.isEmpty()
        return etNote
    }
}
