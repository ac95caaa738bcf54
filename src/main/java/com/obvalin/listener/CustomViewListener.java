/*
 * Groups the host calls that custom field views make: task access, barcode scanning setup,
 * removing attached images and documents by position, hit counting keyed by unique id, playback
 * control, task deletion and opening the captions screen.
 */
package com.obvalin.listener;

import android.view.View;

import com.obvalin.model.CustomField;
import com.obvalin.model.Task;

/**
 * What the custom field views ask of the screen that shows them.
 */
public interface CustomViewListener {
    Task getCurrentTask();

    void setBarcodeRequestCode(int barcodeRequestCode);

    void setBarcodeView(View view);

    void setCustomFieldPosition(CustomField customFieldViewPosition);

    void scanBarcodePopup(String message);

    void deleteCustomFieldImage(int position);

    void deleteCustomFieldDocument(int position);

    void increaseHitCount(String message, String uniqueId, int fieldType);

    void decreaseHitCount(String uniqueId);

    void stopPlayer();

    void onTaskDeleted(String message);

    void openAddCaptionsActivity(String image, int requestCode);
}
