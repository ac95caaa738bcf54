package com.obvalin.model;

import com.obvalin.activities.TaskDetailsActivity;

/**
 * A barcode row on the task screen; it behaves as a note whose text is the barcode.
 */
public class AddBarcodeItem extends AddNoteItem {

    public AddBarcodeItem(String barcode) {
        super(barcode);
    }

    public AddBarcodeItem(TaskHistory taskHistory, TaskDetailsActivity activity) {
        super(taskHistory, activity);
    }
}
