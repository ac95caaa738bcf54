/*
 * Builds one document-upload row for a Stripe form: it inflates a layout, fills a spinner with
 * every StripeDocumentType, and lets the user attach a file, a camera shot or a gallery image for
 * the chosen type. render wires all click and selection listeners and fills stripeDocumentList, so
 * it must run before any method that indexes that list by the spinner position. Tapping add checks
 * permissions, then openDocumentDialog either starts the file picker directly or shows a chooser
 * that hands off to ImageUtils or the picker. uploadCustomFieldDocument takes the chosen path and
 * MIME type, swaps the add button for a preview and reports the path to the activity through
 * OnStripListener. Changing the type or deleting reports an empty path instead.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.StripeActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.StripeDocumentType
import com.obvalin.appdata.Constants.StripeField
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.PicassoUtils

class StripeCustomFieldDocument(private val activity: Activity) : StripeCustomField.StripeCustomFieldListener {
    /**
     * The cast throws ClassCastException at construction if the activity does not implement
     * OnStripListener.
     */
    private val listener: OnStripListener = activity as OnStripListener
    /**
     * Inflated without a parent; render returns this view so the caller can attach it.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_stripe_doument, null)
    private val imgSnapshot: ImageView
    private val rlProgress: RelativeLayout
    private val rlDocumentParent: RelativeLayout
    private val rlAddDocument: RelativeLayout
    private val tvRequired: TextView
    private val tvCustomFieldLabel: TextView
    private val spnDocument: Spinner
    private val llDeleteImage: LinearLayout
    private val rlDocumentSelector: RelativeLayout
    private val tvDocumentValue: TextView
    /**
     * Kept in the same order as the spinner's labels, so a spinner position indexes both; it stays
     * empty until render, and any lookup by position before then throws IndexOutOfBoundsException.
     */
    private var stripeDocumentList = ArrayList<StripeDocumentType>()
    private var imageUtils: ImageUtils? = null
    /**
     * Passed along with updateDocument and isAdditionalDocSelected so the listener can tell this
     * row's document from the main one.
     */
    private var isAdditionalDoc = false

    init {
        imgSnapshot = view.findViewById(R.id.imgSnapshot)
        rlProgress = view.findViewById(R.id.rlProgress)
        rlDocumentParent = view.findViewById(R.id.rlDocumentParent)
        rlAddDocument = view.findViewById(R.id.rlAddDocument)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        rlDocumentSelector = view.findViewById(R.id.rlDocumentSelector)
        spnDocument = view.findViewById(R.id.spnDocument)
        tvDocumentValue = view.findViewById(R.id.tvDocumentValue)
        llDeleteImage = view.findViewById(R.id.llDeleteImage)
    }

    private fun checkPermission(): Boolean {
        val permissions: Array<String>
        // PCI documents go straight to the file picker in openDocumentDialog, so the camera
        // permission is only requested for the other types.
        permissions = if (stripeDocumentList[spnDocument.selectedItemPosition] == StripeDocumentType.PCI_DOCUMENT) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        }
        // The add click opens the dialog only when this returns true; 11 is the request code
        // handed over with the permissions.
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 11)
    }

    /**
     * Stores the image helper and row kind for later callbacks, wires listeners and the spinner,
     * and returns the inflated view; the isRequired flag is captured by the listeners so they can
     * restore the required marker.
     */
    fun render(imageUtils: ImageUtils?, stripeCustomField: StripeCustomField, isRequired: Boolean, isAdditionalDoc: Boolean): View {
        this.imageUtils = imageUtils
        this.isAdditionalDoc = isAdditionalDoc
        tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = Restring.getString(activity, R.string.document_type)
        rlAddDocument.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (checkPermission()) {
                    openDocumentDialog()
                }
            }
        })
        // Deleting only acts when the host is a StripeActivity: it shows the add button again,
        // hides the preview and reports an empty path for this row.
        llDeleteImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (activity is StripeActivity) {
                    rlAddDocument.visibility = View.VISIBLE
                    rlDocumentParent.visibility = View.GONE
                    tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                    listener.updateDocument("", isAdditionalDoc)
                }
            }
        })
        // Registers this object with the field; getView below hands back this controller.
        stripeCustomField.setListener(this)
        // An additional-document row shows a fixed label with no dropdown, but its spinner is
        // still filled and its selection listener still reports the type.
        if (isAdditionalDoc) {
            view.findViewById<View>(R.id.rlDropDown).visibility = View.GONE
            rlDocumentSelector.isClickable = false
            rlDocumentSelector.isFocusable = false
            tvDocumentValue.setText(R.string.additional_document)
        }

        val documents: Array<StripeDocumentType> = StripeDocumentType.values()
        val documentLabelList = ArrayList<String>()
        for (documentType in documents) {
            documentLabelList.add(activity.getString(documentType.label))
        }

        stripeDocumentList = ArrayList(documents.toList())
        val adapter = ArrayAdapter(activity, R.layout.layout_kyc_spinner_item, documentLabelList)
        spnDocument.adapter = adapter
        // Preselects the fourth constant in declaration order, so StripeDocumentType needs at
        // least four values; Spinner can deliver this initial selection to the listener set below
        // once it is laid out.
        spnDocument.setSelection(3)
        spnDocument.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!isAdditionalDoc) {
                    // The label is only updated for the main row because the additional row keeps
                    // its fixed text.
                    tvDocumentValue.text = documentLabelList[position]
                }
                // Reports the enum's id for the selected position under the DOCUMENT field id.
                listener.onCustomFieldUpdated(StripeField.DOCUMENT.id, stripeDocumentList[spnDocument.selectedItemPosition].id)
                // Any type change discards the attached document, since the sources offered depend
                // on the type.
                rlAddDocument.visibility = View.VISIBLE
                rlDocumentParent.visibility = View.GONE
                tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                listener.updateDocument("", isAdditionalDoc)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        if (!isAdditionalDoc) {
            rlDocumentSelector.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The visible row forwards taps to the spinner so its dropdown opens.
                    spnDocument.performClick()
                }
            })
        }

        return view
    }

    /**
     * Chooses the sources by the spinner's current type; image-only types offer camera and
     * gallery, upload types add a file option first, and PCI skips the dialog.
     */
    fun openDocumentDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(activity.getString(R.string.choose_a_type))
        val items: Array<String>
        val documentType = stripeDocumentList[spnDocument.selectedItemPosition]

        when (documentType) {
            StripeDocumentType.BUSINESS_LOGO, StripeDocumentType.CUSTOMER_SIGNATURE, StripeDocumentType.IDENTITY_DOCUMENT -> {
                items = arrayOf(Restring.getString(activity, R.string.pick_from_camera), Restring.getString(activity, R.string.pick_from_gallary))
            }
            StripeDocumentType.DISPUTE_EVIDENCE, StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD -> {
                items = arrayOf(Restring.getString(activity, R.string.select_a_file), Restring.getString(activity, R.string.pick_from_camera), Restring.getString(activity, R.string.pick_from_gallary))
            }
            StripeDocumentType.PCI_DOCUMENT -> {
                addDocument()
                return
            }
        }
        alertDialogBuilder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Tells the listener which row the pick is for before any picker starts.
                listener.isAdditionalDocSelected(isAdditionalDoc)

                when (documentType) {
                    StripeDocumentType.BUSINESS_LOGO, StripeDocumentType.CUSTOMER_SIGNATURE, StripeDocumentType.IDENTITY_DOCUMENT -> {
                        // The tapped index follows the order of items built above: 0 is camera and 1 is
                        // gallery for image-only types.
                        if (which == 0) {
                            // imageUtils is only set by render, so a null helper there makes this
                            // throw.
                            imageUtils!!.startCamera()
                        } else {
                            imageUtils!!.openGallery()
                        }
                    }
                    StripeDocumentType.DISPUTE_EVIDENCE, StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD -> {

                        // Indexes follow the three-item array: 0 file, 1 camera, 2 gallery; for
                        // example TAX_DOCUMENT_USER_UPLOAD with index 1 starts the camera.
                        when (which) {
                            0 -> {
                                addDocument()
                            }
                            1 -> {
                                imageUtils!!.startCamera()
                            }
                            2 -> {
                                imageUtils!!.openGallery()
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
        alertDialogBuilder.show()
    }

    private fun addDocument() {
        // GET_CONTENT with a wildcard type lets the user pick a file of any MIME type; the
        // single-selection extra only exists from API 18, hence the guard.
        val galleryIntent = Intent().also {
            it.action = Intent.ACTION_GET_CONTENT
            it.type = "*/*"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        // The picked file comes back to the activity's onActivityResult under request code 546.
        activity.startActivityForResult(galleryIntent, 546)
    }

    /**
     * Shows the attached document in place of the add button and hides the progress and required
     * marker.
     */
    fun uploadCustomFieldDocument(documentPath: String?, mimeType: String?) {
        rlDocumentParent.visibility = View.VISIBLE
        tvRequired.visibility = View.GONE
        rlAddDocument.visibility = View.GONE
        if (activity is StripeActivity) {
            // documentPath is forced non-null here, so a null path throws when the host is a
            // StripeActivity.
            listener.updateDocument(documentPath!!, isAdditionalDoc)
        }
        rlProgress.visibility = View.GONE
        // Clears any earlier thumbnail and icon before the type-specific icon or image is
        // applied, so a previous one does not show behind or instead of the new one.
        imgSnapshot.setImageDrawable(null)
        imgSnapshot.background = null
        // Office, text, CSV and GIF types get a fixed icon as background, JPEG and PNG load the
        // path itself as a rounded thumbnail, a null type leaves the view empty, and any other
        // type gets the placeholder.
        when (mimeType) {
            null -> {}
            "application/pdf" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf)
            }
            "application/msword" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc)
            }
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx)
            }
            "application/vnd.ms-excel" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls)
            }
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx)
            }
            "text/plain" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt)
            }
            "text/comma-separated-values", "text/csv" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv)
            }
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx)
            }
            "image/jpeg", "image/pjpeg" -> {
                PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
            }
            "image/gif" -> {
                imgSnapshot.setBackgroundResource(R.drawable.ic_gif)
            }
            "image/png" -> {
                PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
            }
            else -> {
                imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder)
            }
        }
    }

    /**
     * Returns this controller, not the inflated view.
     */
    override fun getView(): Any {
        return this
    }
}
