/*
 * Reports the chosen item's position and text, or that the choice was cancelled.
 */
package com.obvalin.listener

interface OnItemCheckedListener {
    fun onItemChecked(checkedItemPosition: Int, checkedItemText: String)

    fun onCancel()
}
