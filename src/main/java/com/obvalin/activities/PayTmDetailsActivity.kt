/*
 * Shows an entry form for one payout method, chosen by an integer mode passed in the launching
 * Intent, and returns the entered details to the caller as a PayoutDetails. onCreate reads the
 * extras, then initViews, setStrings and setData run in that order, because the last two use the
 * lateinit fields that initViews assigns. Saving runs validate, then builds the request through
 * the requestParams getter, which also copies the typed values into payoutDetails. Saving, back
 * and the close control all end in performBackAction, which puts the result Intent together.
 * payoutDetails and selectedMode are the state these steps share.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.PayoutDetails
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayTmDetailsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the stored details passed in, if any; requestParams creates it when it is null, and
     * performBackAction rewrites it before returning it.
     */
    private var payoutDetails: PayoutDetails? = null
    private var vPaytmDetails: View? = null
    private var vUpiDetails: View? = null
    private var vBankDetails: View? = null
    /**
     * These fields are assigned only in initViews; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var metName: MaterialEditText
    private lateinit var metPaytmNumber: MaterialEditText
    private lateinit var metPaytmEmail: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metIfsc: MaterialEditText
    private lateinit var metBankPhoneNumber: MaterialEditText
    private lateinit var metUpiPhoneNumber: MaterialEditText
    private lateinit var metVPA: MaterialEditText
    private var btnSave: Button? = null
    // 1 = UPI, 2 = bank account, 3 = Paytm
    private var selectedMode = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paytm_details)

        // Without extras, selectedMode stays -1, so no panel is shown and validate passes with no
        // field checks.
        val bundle = intent.extras
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent; 0 matches no branch, just like -1.
            selectedMode = bundle.getInt("payout_mode")
            payoutDetails = bundle.getParcelable("payment_details_data")
        }
        initViews()
        setStrings()
        setData()
    }

    private fun initViews(){
        vPaytmDetails = findViewById(R.id.vPaytmDetails)
        vUpiDetails = findViewById(R.id.vUpiDetails)
        vBankDetails = findViewById(R.id.vBankDetails)
        btnSave = findViewById(R.id.btnSavePaymentDetails)

        metName = findViewById(R.id.metPaytmFirstName)
        metUpiPhoneNumber = findViewById(R.id.metUpiPhoneNumber)
        metAccountNumber = findViewById(R.id.metBankDetailsAccountNumber)
        metVPA = findViewById(R.id.metUpiVpa)

        metPaytmNumber = findViewById(R.id.metPaytmPhoneNumber)
        metPaytmEmail = findViewById(R.id.metPaytmEmail)

        metIfsc = findViewById(R.id.metBankDetailsIfsc)
        metBankPhoneNumber = findViewById(R.id.metBankDetailPhone)
        val llCloseMenu = findViewById<LinearLayout>(R.id.llCloseMenu)


        // Only the save button and the close layout get this activity as their click listener;
        // onClick sends each one on.
        Utils.setOnClickListener(this, btnSave, llCloseMenu)
    }


    private fun setData(){

        // Each panel is made visible only for its own mode; the other panels keep their layout
        // visibility.
        when(selectedMode){
            1 -> {
                vUpiDetails!!.visibility = View.VISIBLE
            }

            2 ->{
                vBankDetails!!.visibility = View.VISIBLE
            }
            3 -> {
                vPaytmDetails!!.visibility = View.VISIBLE
            }
        }

        // The clear targets the selected mode's fields. The prefill below picks fields by the
        // stored transferMode, not by selectedMode. For example, with selectedMode 1 and a stored
        // mode of 2, the bank fields are filled while only the UPI panel is visible.
        if(payoutDetails != null && selectedMode != payoutDetails!!.transferMode){
            clearPreviousData(selectedMode)
        }

        payoutDetails?.let {
            when(it.transferMode){
                1 -> {
                    metUpiPhoneNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                    metVPA.setText(payoutDetails!!.beneficiaryVPA)
                }

                2 ->{
                    metAccountNumber.setText(payoutDetails!!.beneficiaryAccount)
                    metBankPhoneNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                    metIfsc.setText(payoutDetails!!.beneficiaryIFSC)
                }

                // Paytm prefill is either/or: a non-empty stored email fills only the email field,
                // otherwise name and phone are filled.
                3 -> {
                    if(!Utils.isEmpty(payoutDetails!!.beneficiaryEmail)){
                        metPaytmEmail.setText(payoutDetails!!.beneficiaryEmail)
                    }else{
                        metName.setText(payoutDetails!!.beneficiaryName)
                        metPaytmNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                    }
                }
            }
        }



    }

    /**
     * Each hint is the label plus Utils.getAsterisk(), parsed with Html.fromHtml; the floating
     * label uses the plain label without it.
     */
    private fun setStrings(){
        metName.hint = Html.fromHtml(Restring.getString(this, R.string.name) + Utils.getAsterisk())
        metName.floatingLabelText = Restring.getString(this, R.string.name)

        metAccountNumber.hint = Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.getAsterisk())
        metAccountNumber.floatingLabelText = Restring.getString(this, R.string.account_number)

        metIfsc.hint = Html.fromHtml(Restring.getString(this, R.string.ifsc) + Utils.getAsterisk())
        metIfsc.floatingLabelText = Restring.getString(this, R.string.ifsc)

        metBankPhoneNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.getAsterisk())
        metBankPhoneNumber.floatingLabelText = Restring.getString(this, R.string.phone)

        metUpiPhoneNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.getAsterisk())
        metUpiPhoneNumber.floatingLabelText = Restring.getString(this, R.string.phone)

        metPaytmNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.getAsterisk())
        metPaytmNumber.floatingLabelText = Restring.getString(this, R.string.phone)

        metPaytmEmail.hint = Html.fromHtml(Restring.getString(this, R.string.email) + Utils.getAsterisk())
        metPaytmEmail.floatingLabelText = Restring.getString(this, R.string.email)

        metVPA.hint = Html.fromHtml(Restring.getString(this, R.string.vpa) + Utils.getAsterisk())
        metVPA.floatingLabelText = Restring.getString(this, R.string.vpa)

    }


    private fun registerPaymentMethod(){
        if(!validate()) return
        // The getter is read only after validate passes, so its side effect of writing into
        // payoutDetails happens only for input that passed validation.
        val call = RestClient.getApiInterface(this).registerPaytmAccount(requestParams.build().map)
        // On success, performBackAction(true) closes the screen and reports the update to the
        // caller.
        call.enqueue(object : ResponseResolver<CommonResponse>(this, true, true){
            override fun success(commonResponse: CommonResponse) {
                performBackAction(true)
            }

            override fun failure(error: APIError<*>) {

            }

        })
    }

    /**
     * Every read builds a fresh CommonParams.Builder and also updates payoutDetails, so this
     * getter is not free of side effects. For modes other than 1, 2 and 3, it sends only the
     * access token and the transfer mode.
     */
    private val requestParams : CommonParams.Builder
        get() {
            // Creating the object here lets the later !! writes succeed when the screen opened
            // with no stored details.
            if(payoutDetails == null){
                payoutDetails = PayoutDetails()
            }
            val params = CommonParams.Builder()
            params.add("access_token", Dependencies.getAccessToken(this))
            // The server receives the same numeric mode the caller passed in, for example 2 for a
            // bank account.
            params.add("transferMode", selectedMode)

            when(selectedMode){
                1 -> {
                    params.add("beneficiaryPhoneNo", Utils.get(metUpiPhoneNumber))
                    params.add("beneficiaryVPA", Utils.get(metVPA))
                    payoutDetails!!.transferMode = 1
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                    payoutDetails!!.beneficiaryVPA = Utils.get(metVPA)
                }

                2 ->{
                    params.add("beneficiaryPhoneNo", Utils.get(metBankPhoneNumber))
                    params.add("beneficiaryAccount", Utils.get(metAccountNumber))
                    params.add("beneficiaryIFSC", Utils.get(metIfsc))
                    payoutDetails!!.transferMode = 2
                    payoutDetails!!.beneficiaryAccount = Utils.get(metAccountNumber)
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                    payoutDetails!!.beneficiaryIFSC = Utils.get(metIfsc)
                }

                // The email takes priority. If the email field is non-empty, the name and phone
                // are neither sent nor stored, even when they are filled.
                3 -> {
                    payoutDetails!!.transferMode = 3
                    if(Utils.isEmpty(Utils.get(metPaytmEmail))){
                        params.add("beneficiaryName", Utils.get(metName))
                        params.add("beneficiaryPhoneNo", Utils.get(metPaytmNumber))
                        payoutDetails!!.beneficiaryName = Utils.get(metName)
                        payoutDetails!!.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                    }else{
                        params.add("beneficiaryEmail", Utils.get(metPaytmEmail))
                        payoutDetails!!.beneficiaryEmail = Utils.get(metPaytmEmail)
                    }
                }
            }
            return params
        }

    /**
     * Shows a snackbar and returns false at the first failed rule. Modes other than 1, 2 and 3
     * fall through to true.
     */
    private fun validate() : Boolean{
        when(selectedMode){
            1 -> {
                if(Utils.isEmpty(Utils.get(metUpiPhoneNumber)) || Utils.isEmpty(Utils.get(metVPA))){
                    Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                    return false
                }
            }
            2 ->{
                if(Utils.isEmpty(Utils.get(metAccountNumber)) || Utils.isEmpty(Utils.get(metBankPhoneNumber)) || Utils.isEmpty(Utils.get(metIfsc))){
                    Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                    return false
                }
            }
            3 -> {
                // Either name and phone number, or an e-mail, is required
                if((Utils.isEmpty(Utils.get(metName)) || Utils.isEmpty(Utils.get(metPaytmNumber)))&&Utils.isEmpty(Utils.get(metPaytmEmail))){
                    Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                    return false
                }
                // The email format is checked only when an email was typed, so the name-and-phone
                // route never reaches Utils.isEmailValid.
                if(!Utils.isEmpty(Utils.get(metPaytmEmail)) && !Utils.isEmailValid(Utils.get(metPaytmEmail))){
                    Utils.snackBar(this, Restring.getString(this, R.string.invalid_email))
                    return false
                }
            }
        }
        return true
    }

    /**
     * This does not call super; the activity ends through performBackAction's Transition.exit.
     */
    override fun onBackPressed() {
        performBackAction(false)
    }

    /**
     * Builds the result for both saving (updated = true) and leaving without saving (false). In
     * both cases, payoutDetails is rebuilt from the current field contents.
     */
    private fun performBackAction(updated: Boolean){
        payoutDetails?.let {
            // Clearing all six beneficiary fields first ensures that the result carries only the
            // values of the selected mode. For example, switching from bank to UPI drops the old
            // account and IFSC.
            payoutDetails!!.beneficiaryEmail = ""
            payoutDetails!!.beneficiaryPhoneNo = ""
            payoutDetails!!.beneficiaryName = ""
            payoutDetails!!.beneficiaryIFSC = ""
            payoutDetails!!.beneficiaryAccount = ""
            payoutDetails!!.beneficiaryVPA = ""
            // The same field-to-property mapping as in requestParams, including the Paytm email
            // priority, so the values returned match what a save would send.
            when(selectedMode){
                1 -> {
                    payoutDetails!!.transferMode = 1
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                    payoutDetails!!.beneficiaryVPA = Utils.get(metVPA)
                }

                2 ->{
                    payoutDetails!!.transferMode = 2
                    payoutDetails!!.beneficiaryAccount = Utils.get(metAccountNumber)
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                    payoutDetails!!.beneficiaryIFSC = Utils.get(metIfsc)
                }

                3 -> {
                    payoutDetails!!.transferMode = 3
                    if(Utils.isEmpty(Utils.get(metPaytmEmail))){
                        payoutDetails!!.beneficiaryName = Utils.get(metName)
                        payoutDetails!!.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                    }else{
                        payoutDetails!!.beneficiaryEmail = Utils.get(metPaytmEmail)
                    }
                }
            }
        }
        Utils.hideSoftKeyboard(this)
        val intent = Intent()
        val bundle = Bundle()
        bundle.putBoolean("is_data_updated", updated)
        // The parcelable goes under the key "payout_mode", the same key that carries the integer
        // mode in the incoming extras. When payoutDetails was never set, this stores null.
        bundle.putParcelable("payout_mode", payoutDetails)
        intent.putExtras(bundle)
        // RESULT_OK is set even when leaving without saving; callers tell the two apart through
        // "is_data_updated".
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    /**
     * Dispatches by view id; the close layout leaves without saving, and the save button starts
     * validation and the request.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.llCloseMenu -> performBackAction(false)

            R.id.btnSavePaymentDetails -> {
               registerPaymentMethod()
            }
        }

    }

    /**
     * Empties the text fields of the given mode only; any other value returns without change.
     */
    private fun clearPreviousData(mode: Int){
        when(mode){
            1 -> {
                metUpiPhoneNumber.setText("")
                metVPA.setText("")
            }

            2 ->{
                metAccountNumber.setText("")
                metBankPhoneNumber.setText("")
                metIfsc.setText("")
            }

            3 -> {
                metPaytmEmail.setText("")
                metName.setText("")
                metPaytmNumber.setText("")
            }

            else -> return
        }
    }
}
