/*
 * Builds the view of one typed, scanned or picked sign-up field and keeps the field's fleet_data
 * in step with its text box. render fills the label, required mark and lock from the CustomField,
 * seeds the box through Utils.assign, chooses behaviour from data_type and attaches a watcher that
 * writes edits back. Barcode and date fields fill on a tap; the activity then hands a scanned code
 * to addBarcode, or calls addBarcodeManually so the code can be typed.
 */
package com.obvalin.customview

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.util.Calendar

/**
 * A text, number, e-mail, phone, URL, barcode or date field of the sign-up template: what is typed,
 * scanned or picked is the field's fleet_data, sent with the template.
 */
class SignupTemplateTextView(private val activity: VerificationActivity) : CustomField.Listener {
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_text, null)
    private val etCustomFieldValue: EditText = view.findViewById(R.id.etCustomFieldValue)
    private lateinit var customField: CustomField

    override fun render(customField: CustomField): View {
        this.customField = customField
        customField.setListener(this)
        view.findViewById<TextView>(R.id.tvCustomFieldLabel).text = customField.getLabelName(activity)
        view.findViewById<TextView>(R.id.tvRequired).text = Restring.getString(activity, R.string.required)
        view.findViewById<View>(R.id.tvRequired).visibility = if (customField.isMandatory) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.llEditSave).visibility = View.GONE
        val isEditable = isEditable(customField)
        view.findViewById<View>(R.id.imgLock).visibility = if (isEditable) View.GONE else View.VISIBLE
        etCustomFieldValue.setText(Utils.assign(customField.fleet_data, customField.data))
        // A locked field's box is disabled, so it takes neither typing nor taps, even as a barcode
        // or date field.
        etCustomFieldValue.isEnabled = isEditable
        // Text and URL keep the layout's input type; any type not listed opens the date picker,
        // with a time picker after it when the name starts with Date-Time or Datetime, so
        // Date-Time gets both dialogs and Date only the first.
        when (customField.data_type) {
            "Email" -> etCustomFieldValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "Telephone" -> etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
            "Number" -> etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            "Text", "URL" -> {}
            "Barcode" -> pickOnClick {
                // Set before the popup opens, so both are in place when the scan result returns.
                activity.setBarcodeRequestCode(525)
                activity.setCustomFieldPosition(customField)
                activity.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode))
            }
            else -> pickOnClick { pickDate(customField.data_type.startsWith("Date-Time") || customField.data_type.startsWith("Datetime")) }
        }
        // Later setText calls, from the pickers and addBarcode too, pass through this watcher and
        // reach fleet_data the same way as typing.
        etCustomFieldValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Typed "  12 " is stored as "12" while the box still shows the spaces.
                customField.fleet_data = s.toString().trim()
            }
        })
        return view
    }

    /**
     * A scanned or picked field is not typed into: a tap starts the scan or the picker instead.
     */
    private fun pickOnClick(pick: () -> Unit) {
        // Without focus a tap fires the click listener straight away and no keyboard opens.
        etCustomFieldValue.isFocusable = false
        etCustomFieldValue.setOnClickListener { pick() }
    }

    /**
     * Dates are kept as yyyy/MM/dd, with the time as hh:mm aa after them for a date-time field.
     */
    private fun pickDate(withTime: Boolean) {
        // One calendar, starting at now, seeds both pickers and collects the answers, so the time
        // is added to the date chosen first.
        val calendar = Calendar.getInstance()
        DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            if (!withTime) etCustomFieldValue.setText(DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd"))
            else TimePickerDialog(activity, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // hh is the 12-hour clock and aa the AM/PM marker, so hour 14 minute 5 is written
                // as 02:05 PM; the false below shows the picker in 12-hour form too.
                etCustomFieldValue.setText(DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd hh:mm aa"))
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun addBarcode(barcode: String) {
        etCustomFieldValue.setText(barcode)
    }

    /**
     * Undoes pickOnClick: the box takes focus on touch again and taps no longer open the scanner.
     */
    fun addBarcodeManually() {
        etCustomFieldValue.isFocusableInTouchMode = true
        etCustomFieldValue.setOnClickListener(null)
        etCustomFieldValue.requestFocus()
    }

    override fun getItemView(): View = view

    override fun getStatus(): Constants.ActionEvent = Constants.ActionEvent.NONE

    override fun getView(): Any = this

    override fun reflect(customField: CustomField) {
        render(customField)
    }
}

/**
 * A sign-up field can be changed unless the fleet made it read-only or the profile shows it locked.
 */
fun isEditable(customField: CustomField): Boolean = !customField.isReadOnly && !customField.readableFromProfile
