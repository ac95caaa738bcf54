/*
 * Shows a list of expected barcodes for one custom field and lets the user scan them to mark each
 * entry verified. render fills the label and loads the list through
 * renderMultipleBarCodeForVerify, then chooses the field's status. verifyBarCodeAndUpdate takes a
 * scanned string, marks the first matching unverified entry and hands it to updateCustomField.
 * That method either saves locally when caching is required or sends the whole list to the server,
 * undoing the mark on failure. The list object is shared with the adapter, so render must run
 * before any scan result arrives.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.activities.CustomScannerActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.VerifyBarcodeAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.verifybarcode.Datum
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.lang.reflect.Type

/**
 * Implements CustomField.Listener, and render sets itself as instance.listener so the CustomField
 * can reach this view.
 */
class CustomFieldVerifyBarcodeView(private val customViewListener: CustomViewListener) : CustomField.Listener {

    private val view : View
    private val rvVerifyBarcode : RecyclerView
    private val scanBarCodeIV : ImageView
    private val tvCustomFieldLabel : TextView
    val tvRequired : TextView
    private val TAG = javaClass.simpleName
    var customField: CustomField? = null
    var verifyBarcodeAdapter : VerifyBarcodeAdapter? = null
    private var event: Constants.ActionEvent? = null
    var activity : Activity? = null
    /**
     * The backing list is shared with VerifyBarcodeAdapter. It is replaced when stored JSON
     * parses, and the verify path changes its entries in place.
     */
    private var multiBarcodeList: ArrayList<Datum?>? = ArrayList()
    /**
     * The task is read once, at construction. isEditTask is true only when the listener is an
     * EditTaskActivity, and it is passed to every isEditable and isShowRequired call.
     */
    val task : Task? = customViewListener.getCurrentTask()
    val isEditTask : Boolean = customViewListener is EditTaskActivity

    init {
        // activity is set only when the listener is itself an Activity, and every later context
        // use reads this field.
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_verify_barcode, null)
        rvVerifyBarcode= view.findViewById(R.id.rvVerifyBarcode)
        scanBarCodeIV= view.findViewById(R.id.scanBarCodeIV)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvRequired.text = Restring.getString(activity, R.string.required)
    }

    override fun render(instance: CustomField): View {
        customField = instance
        instance.listener = this
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        // lastData merges fleet_data, data and updatedValue through Utils.assign. Only its
        // emptiness is used, to choose the status below.
        var lastData = Utils.assign(customField!!.fleet_data, customField!!.data)
        lastData = Utils.assign(lastData, customField!!.updatedValue)
        renderMultipleBarCodeForVerify()

        // A locked field always counts as SUCCESSFUL. An editable field with nothing stored is
        // NONE, so an editable field with empty values reports NONE until something is saved.
        event = if (!task!!.isEditable(customField, isEditTask))
            Constants.ActionEvent.SUCCESSFUL
        else if (lastData.isEmpty())
            Constants.ActionEvent.NONE
        else
            Constants.ActionEvent.SUCCESSFUL

        tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        return view
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun getView(): Any? {
        return this
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    private fun renderMultipleBarCodeForVerify() {
        rvVerifyBarcode.visibility = View.VISIBLE
        val gson = Gson()
        // The TypeToken keeps the generic element type, which Gson needs to build Datum entries
        // instead of plain maps.
        val type: Type = object : TypeToken<ArrayList<Datum?>?>() {}.type
        // Saved fleet data takes precedence; the field's own data is used only when no fleet data exists
        if (!Utils.isEmpty(customField!!.fleet_data)) {
            // If fleet_data is present but not valid JSON, the list keeps its current contents and
            // the code does not fall back to data.
            if (Utils.isJSONValid(customField!!.fleet_data)) {
                try {
                    // Parse errors are swallowed, which leaves the previous list in place.
                    multiBarcodeList = gson.fromJson<ArrayList<Datum?>>(customField!!.fleet_data, type)
                } catch (ignored: Exception) {
                }
            }
        } else if (!Utils.isEmpty(customField!!.data) && Utils.isJSONValid(customField!!.data)) {
            try {
                multiBarcodeList = gson.fromJson<ArrayList<Datum?>>(customField!!.data, type)
            } catch (ignored: Exception) {
            }
        }

        scanBarCodeIV.setOnClickListener {
            // Utils.isClickable filters rapid repeated taps.
            if (!Utils.isClickable())
                return@setOnClickListener
            // The same request code 554 is stored on the listener and given to the scanner,
            // together with the field, so the returned scan can be matched to this field.
            customViewListener.setBarcodeRequestCode(554)
            customViewListener.setCustomFieldPosition(customField!!)
            IntentIntegrator(activity).setRequestCode(554).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java).initiateScan()
        }


        scanBarCodeIV.isEnabled = task!!.isEditable(customField, isEditTask)
        if (Utils.isJSONValid(customField!!.data)) {
            scanBarCodeIV.setImageResource(if (task.isEditable(customField, isEditTask)) R.drawable.ic_barcode_camera else R.drawable.ic_icon_lock_field)
        } else {
            scanBarCodeIV.visibility = View.GONE
        }

        rvVerifyBarcode.layoutManager = LinearLayoutManager(activity)

        // Gson can return null, for example for the JSON literal null, so the adapter always
        // receives a non-null list.
        if (multiBarcodeList == null)
            multiBarcodeList = ArrayList()

        verifyBarcodeAdapter = VerifyBarcodeAdapter(activity, multiBarcodeList)
        rvVerifyBarcode.adapter = verifyBarcodeAdapter
    }

    fun verifyBarCodeAndUpdate(result: String?) {
        // With no expected barcodes, a scan is ignored with no message.
        if (Utils.isEmpty(multiBarcodeList)) return

        var found: Datum? = null
        var wasAlreadyVerified = false
        // Matching ignores case and stops at the first unverified match. With entries [A verified,
        // A unverified], scanning "a" marks the second. "Already verified" appears only when every
        // match was already verified.
        for (i in multiBarcodeList!!.indices) {
            if (multiBarcodeList!![i]!!.data.equals(result, ignoreCase = true)) {
                if (multiBarcodeList!![i]!!.isVerified != 1) {
                    found = multiBarcodeList!![i]
                    // The entry is marked before any save, so the serialized list below already
                    // includes the mark.
                    multiBarcodeList!![i]!!.fleetData = result
                    multiBarcodeList!![i]!!.isVerified = 1
                    break
                } else
                    wasAlreadyVerified = true
            }
        }

        if (found != null)
            updateCustomField(found)
        else if (wasAlreadyVerified)
            Utils.snackBar(activity!!, activity!!.getString(R.string.already_verified), 0)
        else
            Utils.snackBar(activity!!, activity!!.getString(R.string.could_not_read_barcode), 0)
    }

    private fun updateCustomField(verified: Datum) {
        // The whole list is sent, not just the new entry. The JsonArray form is what
        // getParamsAccordingToLevel receives.
        val updatedListString = Gson().toJson(multiBarcodeList)
        val element = JsonParser().parse(updatedListString) as JsonArray
        // When caching is required, no network call is made and the list is saved to the database
        // instead.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(updatedListString)
            return
        }
        var customFieldUpdateBuilder = CommonParamJson.Builder()
        customFieldUpdateBuilder = customField!!.getParamsAccordingToLevel(customFieldUpdateBuilder, element)
        customFieldUpdateBuilder
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))

        val updateCustomFieldObject = RestClient.getApiInterface(activity).updateCustomFields(customFieldUpdateBuilder.build().getMap())

        updateCustomFieldObject.enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {

            override fun success(commonResponse: CommonResponse) {

                if (verifyBarcodeAdapter != null) {
                    verifyBarcodeAdapter!!.notifyDataSetChanged()
                }
                // The stored fleet data and the local task copy change only after the server
                // accepts the update. On failure, fleet_data keeps its old value and the entry is
                // unmarked, so it can be scanned again.
                customField!!.fleet_data = updatedListString
                // The updated task, which holds this field, is written to the local store after
                // the server accepts the change.
                RealmOperations.updateTaskIfExist(activity, task)
                tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>?) {
                Log.e("--->>>", error?.message ?: "")
                // Undoing the mark lets the same barcode be scanned and sent again.
                verified.isVerified = 0
                verified.fleetData = null
                tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Returns the inflated layout, while getView returns this controller object.
     */
    override fun getItemView(): View {
        return view
    }

    private fun updateCustomFieldAndUpdateDb(updatedListString: String) {
        // Offline path: the list is stored, needsUpdate is cleared, needsSync is set and the
        // timestamp is recorded in yyyy-MM-dd HH:mm:ss form, then the task is written to Realm.
        verifyBarcodeAdapter?.notifyDataSetChanged()
        customField!!.fleet_data = updatedListString
        customField!!.needsUpdate = false
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss")
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity, task)
    }
}
