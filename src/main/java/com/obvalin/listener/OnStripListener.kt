package com.obvalin.listener

/**
 * The screen that hosts the bank onboarding's document views, told what the agent picks there.
 */
interface OnStripListener {
    /**
     * The file attached as the document (or the additional one); empty when it was removed.
     */
    fun updateDocument(path: String, isAdditionalDoc: Boolean)

    fun onCustomFieldUpdated(fieldId: String, valueId: String)

    /**
     * Which of the two document views the file being picked is for.
     */
    fun isAdditionalDocSelected(isAdditionalDoc: Boolean)
}
