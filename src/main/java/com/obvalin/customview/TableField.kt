/*
 * Builds one cell of a table row inside TableItemsActivity by inflating layout_table_field and
 * binding it to a Body value and its Head column definition. render fills the label, value, hint
 * and input type. For the "number", "phone" and "location" column types it also decides which
 * controls are enabled and clickable. The instance is its own click listener and text watcher: row
 * taps dial a number, start navigation or open PlaceSearchActivity, and typing writes the text
 * back into body. render must run before any click or text event, because those handlers
 * dereference body and bodyHead with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.model.subtask.Location
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.placeapi.PlaceSearchActivity

/**
 * Its CustomField-based render and reflect do nothing; the working entry point is the Body/Head
 * overload of render.
 */
class TableField(private val context: Context) : CustomField.Listener, View.OnClickListener, TextWatcher {
    private val TAG = javaClass.simpleName
    /**
     * The constructor requires context to be a TableItemsActivity: activity is read right after
     * the type check, and reading a lateinit before it is assigned throws.
     */
    private lateinit var activity: TableItemsActivity
    private lateinit var view: View
    private val tvTableLabel: TextView
    private val llCustomTableField: LinearLayout
    private val tvTableValue: EditText
    private val imgTableFieldType: ImageView
    private val rlTableFieldParent: RelativeLayout
    private val vEditableLine: View
    private var materialEditText: MaterialEditText? = null
    /**
     * Holds render's isFromCreateTask flag; onClick uses it to choose between dialing or editing a
     * phone cell, and between place search or navigation for a location cell.
     */
    private var isEditTask = false
    private lateinit var task: Task
    private var body: Body? = null
    private var bodyHead: Head? = null
    private var lastData: String? = null
    var linkedTreeMap: LinkedTreeMap<String, String>? = null
    private var event: Constants.ActionEvent? = null
    /**
     * Last known position, captured once at construction; it is passed to the place search as
     * starting coordinates only when present.
     */
    private var latlng: LatLng? = null

    init {
        if (context is TableItemsActivity) {
            activity = context
        }
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent, so layout params from the XML root are not applied here.
        view = inflater.inflate(R.layout.layout_table_field, null)
        tvTableLabel = view.findViewById(R.id.tvTableLabel)
        llCustomTableField = view.findViewById(R.id.llCustomTableField)
        tvTableValue = view.findViewById(R.id.tvTableValue)
        imgTableFieldType = view.findViewById(R.id.imgTableFieldType)
        rlTableFieldParent = view.findViewById(R.id.rlTableFieldParent)
        vEditableLine = view.findViewById(R.id.vEditableLine)
        // Starts non-clickable; render gives it a listener only for editable cells of a create
        // task, and setting a listener also makes it clickable.
        llCustomTableField.isClickable = false
        rlTableFieldParent.setOnClickListener(this)
        latlng = LocationUtils.getLastLatLng(context)
    }

    /**
     * Returns the TableField itself rather than a View; the inflated view comes from getItemView.
     */
    override fun getView(): Any {
        return this
    }

    override fun render(field: CustomField): View? {
        return null
    }

    override fun reflect(field: CustomField) {}
    fun render(body: Body, bodyHead: Head, isFromCreateTask: Boolean, linkedTreeMap: LinkedTreeMap<String, String>?): View {
        this.body = body
        this.bodyHead = bodyHead
        isEditTask = isFromCreateTask
        this.linkedTreeMap = linkedTreeMap
        // Mandatory columns get a red asterisk via HTML, e.g. label "Qty" becomes "Qty <font
        // color=\"red\">*</font>" before Utils.fromHtml renders it.
        val s = if (bodyHead.isMandatory) bodyHead.label + " <font color=\"red\">*</font>" else bodyHead.label
        tvTableLabel.text = Utils.fromHtml(s)
        tvTableValue.setText(body!!.getVal(bodyHead.type))
        // The value is editable only when both the cell and its column allow it; an editable
        // column over a non-editable body stays disabled.
        val editTextEnableFlag: Boolean = body.isEditable && bodyHead.isEditable
        // The parent row starts disabled; only the phone and location branches below enable it
        // again, so other types never react to row taps.
        rlTableFieldParent.isEnabled = false
        enableControls(editTextEnableFlag)
        if (isFromCreateTask && body.isEditable) {
            llCustomTableField.setOnClickListener(this)
        }
        if (bodyHead.isEditable) {
            tvTableValue.hint = getHint(bodyHead.type)
        }
        // Utils.assign maps the column type to a branch key; any unmatched type hides the icon.
        when (Utils.assign(bodyHead.type)) {
            "number" -> {
                // Accepts decimals such as "12.5"; setSingleLine(false) lets long values wrap.
                tvTableValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                tvTableValue.setSingleLine(false)
            }
            "phone" -> {
                tvTableValue.inputType = InputType.TYPE_CLASS_PHONE
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.call)
                if (isFromCreateTask) {
                    if (body.isEditable) enableControls(true)
                    // With editTextEnableFlag true, the same watcher is registered a second time
                    // below. Each keystroke then updates body twice.
                    tvTableValue.addTextChangedListener(this)
                    // In a create task the row stays disabled, so taps go to the text box for
                    // editing instead of dialing.
                    rlTableFieldParent.isEnabled = false
                } else {
                    // Outside a create task the row is enabled, and a tap dials through onClick.
                    rlTableFieldParent.isEnabled = true
                }
            }
            "location" -> {
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.directions)
                // Only a non-empty location value is parsed; otherwise the text set from getVal
                // above stays shown.
                if (body.getVal("location").isNotEmpty()) {
                    try {
                        val jsonParser = Gson()
                        if (isFromCreateTask) {
                            if (body.isEditable) {
                                // An editable location cell in a create task is neither focusable
                                // nor clickable, so taps reach the row, which opens
                                // PlaceSearchActivity.
                                tvTableValue.isFocusable = false
                                tvTableValue.isClickable = false
                                rlTableFieldParent.isEnabled = true
                                rlTableFieldParent.isClickable = true
                            }
                            try {
                                val location = jsonParser.fromJson(body!!.getVal("location"), Location::class.java)
                                tvTableValue.setText(location.add)
                            } catch (e: Exception) {
                                // When the stored value is not Location JSON, the "add" entry of
                                // linkedTreeMap decides: an empty string shows body.getLoc(), a
                                // missing entry shows nothing, and any other value is shown as is.
                                // A null linkedTreeMap throws here, and the outer catch then
                                // clears the text.
                                if (linkedTreeMap!!["add"].equals("", ignoreCase = true)) {
                                    tvTableValue.setText(body!!.getLoc())
                                } else if (linkedTreeMap!!["add"] == null) {
                                    tvTableValue.setText("")
                                } else {
                                    tvTableValue.setText(linkedTreeMap!!["add"])
                                }
                            }
                        } else {
                            // A parse failure here falls to the outer catch, which clears the
                            // text; on success the row is enabled so a tap starts navigation.
                            val location = jsonParser.fromJson(body.getVal("location"), Location::class.java)
                            tvTableValue.setText(location.add)
                            rlTableFieldParent.isEnabled = true
                        }
                    } catch (e: Exception) {
                        tvTableValue.setText("")
                        e.printStackTrace()
                    }
                }
            }
            else -> imgTableFieldType.visibility = View.GONE
        }
        if (editTextEnableFlag) {
            // This watcher writes every keystroke back into body through onTextChanged and
            // afterTextChanged. It is added once the cell's text is set, so the shown address of
            // a location does not replace its stored value.
            tvTableValue.addTextChangedListener(this)
        }
        return view
    }

    /**
     * Only the text box is toggled; the row's enabled state is set separately in render.
     */
    private fun enableControls(isEnable: Boolean) {
        tvTableValue.isEnabled = isEnable
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Both the inner layout and the parent row route here; the branch is chosen by the raw column
     * type, not by Utils.assign's key.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.llCustomTableField,
            R.id.rlTableFieldParent -> when (bodyHead!!.type) {
                "phone" -> if (!isEditTask) {
                    // Dialing happens only outside a create task; in a create task the phone cell
                    // is edited instead.
                    AppManager.getInstance().logFirebaseEvent("custom_field_table_call")
                    Utils.openCallDialer(activity, body!!.getVal(""))
                }
                "location" -> if (isEditTask) {
                    val fleetInfo = AppManager.getInstance().fleetInfo
                    val map = fleetInfo.map
                    // A missing map key only shows a snackbar; the place search still opens.
                    if (map == null || Utils.isEmpty(map.googleKey)) {
                        Utils.snackBar(context as Activity, Restring.getString(context, R.string.google_map_key_is_empty))
                    }
                    val bundle = Bundle()
                    if (latlng != null) {
                        bundle.putDouble("obvalin_latitude", latlng!!.latitude)
                        bundle.putDouble("obvalin_longitude", latlng!!.longitude)
                    }
                    bundle.putString("address", Utils.get(tvTableValue))
                    bundle.putBoolean("isFromHistory", true)
                    bundle.putInt("position", body!!.position)
                    bundle.putBoolean("is_edit_task", isEditTask)
                    // The bundle carries this row's position and its current address text; the
                    // result returns to context under request code 520.
                    Transition.transitForResult(context as Activity, PlaceSearchActivity::class.java, 520, bundle)
                } else {
                    try {
                        AppManager.getInstance().logFirebaseEvent("custom_field_table_navigation")
                        val jsonParser = Gson()
                        // Navigation needs valid Location JSON; a parse failure is only logged and
                        // nothing opens.
                        val location = jsonParser.fromJson(body!!.getVal("location"), Location::class.java)
                        Utils.openNavigationApp(activity, location.latLng)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * Each change records the full current text as the updated value; afterTextChanged then stores
     * the same text through setVal.
     */
    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        body!!.setUpdatedValue(userInput.toString())
    }

    override fun afterTextChanged(s: Editable) {
        body!!.setVal(tvTableValue.text.toString())
    }

    /**
     * For hint "phone" this yields the localized add_text, then " phone ", then the localized
     * here_text.
     */
    private fun getHint(hint: String): String {
        return Restring.getString(activity, R.string.add_text) + " " + hint + " " + Restring.getString(activity, R.string.here_text)
    }
}
