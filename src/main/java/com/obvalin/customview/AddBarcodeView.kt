package com.obvalin.customview

import android.view.View
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.model.AddNoteItem

/**
 * One barcode of a task: a note whose text is the barcode, typed or scanned.
 */
class AddBarcodeView(activity: TaskDetailsActivity) : AddNotesView(activity) {
    override val type = "barcode"
    override val emptyMessage = R.string.please_enter_barcode_value

    override fun render(item: AddNoteItem): View {
        val row = super.render(item)
        val tvScan = row.findViewById<View>(R.id.tvScan)
        tvScan.visibility = if (item.note.isEmpty()) View.VISIBLE else View.GONE
        // The scan result takes the place of this row.
        tvScan.setOnClickListener {
            activity.setBarcodeRequestCode(523)
            activity.setBarcodeView(row)
            activity.openScanner()
        }
        return row
    }

    override fun remove(row: View) {
        activity.removeBarcode(row)
    }
}
