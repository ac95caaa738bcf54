/*
 * Reports a selected list position together with an integer status value.
 */
package com.obvalin.listener

interface OnListItemClickListener {
    fun onListItemSelected(position: Int, statusValue: Int)
}
