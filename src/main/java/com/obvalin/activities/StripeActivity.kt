/*
 * Collects three bank fields, plus any custom field values reported through OnStripListener, into
 * fieldValues. Documents are attached through two StripeCustomFieldDocument views that report
 * their files back by isAdditionalDoc. Submitting checks that every value is filled and a main
 * document is attached. It then uploads each local file in turn through AppManager, swaps in the
 * returned address, and sends the fields and addresses with the access token. Picker and
 * permission results go to whichever document view was last chosen.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.Constants.StripeField
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Bank onboarding for the fleet's Stripe payouts: the agent's bank account and an identity
 * document (and an additional one if wanted) are sent to the backend, or the step is skipped;
 * either way home follows, with the extras sign-in gave this screen.
 */
class StripeActivity : BaseActivity(), OnStripListener, View.OnClickListener {
    private val documentField = StripeCustomField()
    private val additionalDocumentField = StripeCustomField()
    private val fieldValues = HashMap<String, String>()
    // The attached files by isAdditionalDoc: a path on the device until it is uploaded, then its address
    private val documents = HashMap<Boolean, String>()
    /**
     * Changed only through the isAdditionalDocSelected callback; documentView reads it to decide
     * which view gets the next picked file or permission result.
     */
    private var isAdditionalDocSelected = false
    private lateinit var imageUtils: ImageUtils
    private lateinit var metAccountHolderName: MaterialEditText
    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe)
        metAccountHolderName = findViewById(R.id.metAccountHolderName)
        metRoutingNumber = findViewById(R.id.metRoutingNumber)
        metAccountNumber = findViewById(R.id.metAccountNumber)
        metAccountHolderName.hint = Html.fromHtml(Restring.getString(this, R.string.account_holder_name) + Utils.getAsterisk())
        metRoutingNumber.hint = Html.fromHtml(Restring.getString(this, R.string.routing_number) + Utils.getAsterisk())
        metAccountNumber.hint = Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.getAsterisk())
        imageUtils = ImageUtils(this)
        imageUtils.setCameraRequestCode(REQUEST_CAMERA)
        imageUtils.setGalleryRequestCode(REQUEST_GALLERY)
        val llDocuments = findViewById<LinearLayout>(R.id.llDocuments)
        llDocuments.addView(StripeCustomFieldDocument(this).render(imageUtils, documentField, true, false))
        llDocuments.addView(StripeCustomFieldDocument(this).render(imageUtils, additionalDocumentField, false, true))
        Utils.setOnClickListener(this, findViewById(R.id.btnSubmit), findViewById(R.id.btnSkip))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSubmit -> submit()
            R.id.btnSkip -> {
                // Skipping records the choice through Dependencies and goes home without sending
                // anything; the extras this screen received are passed on unchanged.
                Dependencies.setStripeConnectSkipped(this, true)
                Transition.transit(this, HomeActivity::class.java, intent.extras)
            }
        }
    }

    private fun submit() {
        fieldValues[StripeField.ACCOUNT_HOLDER_NAME.id] = Utils.get(metAccountHolderName)
        fieldValues[StripeField.ROUTING_NUMBER.id] = Utils.get(metRoutingNumber)
        fieldValues[StripeField.ACCOUNT_NUMBER.id] = Utils.get(metAccountNumber)
        // fieldValues also holds custom field values, so an empty one of those blocks submission
        // too. The additional document (key true) is optional; only the main one (key false) is
        // required.
        if (fieldValues.values.any { Utils.isEmpty(it) } || !documents.containsKey(false)) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
            return
        }
        // The progress dialog stays up across every upload; uploadDocuments dismisses it only on
        // an upload error.
        ProgressDialog.show(this)
        uploadDocuments()
    }

    /**
     * Uploads the attached files one after the other, then sends the form.
     */
    private fun uploadDocuments() {
        // A value starting with http counts as already uploaded, so each call picks one local
        // path. For example, with both documents local, the first call uploads one and its
        // callback stores the address and recurses. The second call uploads the other, and the
        // third finds none and calls sendDetails.
        val document = documents.entries.firstOrNull { !it.value.startsWith("http") }
        if (document == null) {
            sendDetails()
            return
        }
        appManager.updateImage(this, document.value, "stripe_documents", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                documents[document.key] = url
                uploadDocuments()
            }

            override fun onError(error: String) {
                // After an error, the addresses already stored stay in documents, so a new submit
                // uploads only the files that still hold local paths.
                ProgressDialog.dismiss()
                Utils.snackBar(this@StripeActivity, error)
            }
        })
    }

    private fun sendDetails() {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
        for ((fieldId, value) in fieldValues) params.add(fieldId, value)
        // By now the main document's value is its uploaded address, and the additional document is
        // sent only when one is attached.
        params.add("document", documents[false])
        documents[true]?.let { params.add("additional_document", it) }
        RestClient.getApiInterface(this).updateStripeDetails(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                Transition.transit(this@StripeActivity, HomeActivity::class.java, intent.extras)
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    /**
     * Reaches the view through the chosen field's listener; the cast requires that listener's view
     * to be a StripeCustomFieldDocument.
     */
    private fun documentView(): StripeCustomFieldDocument =
        (if (isAdditionalDocSelected) additionalDocumentField else documentField).listener.view as StripeCustomFieldDocument

    override fun updateDocument(path: String, isAdditionalDoc: Boolean) {
        // An empty path removes the attachment, so clearing the main document makes submit refuse
        // again.
        if (path.isEmpty()) documents.remove(isAdditionalDoc) else documents[isAdditionalDoc] = path
    }

    override fun onCustomFieldUpdated(fieldId: String, valueId: String) {
        fieldValues[fieldId] = valueId
    }

    override fun isAdditionalDocSelected(isAdditionalDoc: Boolean) {
        isAdditionalDocSelected = isAdditionalDoc
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // Camera results are compressed directly, and gallery results are first copied from the
        // returned Uri. Request 546 resolves a file path from the Uri through DocumentUtils
        // without compressing. Any other code is ignored.
        val path = when (requestCode) {
            REQUEST_CAMERA -> imageUtils.compressImage()
            REQUEST_GALLERY -> {
                imageUtils.copyFileFromUri(data!!.data)
                imageUtils.compressImage()
            }
            546 -> DocumentUtils.getFilePath(this, data!!.data)
            else -> return
        }
        // A null path shows the read-failure message and attaches nothing.
        if (path == null) Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text))
        else documentView().uploadCustomFieldDocument(path, Utils.getMimeType(path))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request 11 reopens the document dialog only when every requested permission was granted;
        // an empty result array counts as not granted.
        if (requestCode == 11 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            documentView().openDocumentDialog()
    }

    companion object {
        private const val REQUEST_CAMERA = 512
        private const val REQUEST_GALLERY = 513
    }
}
