/*
 * Fills the profile from AppManager's FleetInfo and routes each tap by view id. The picture starts
 * ImageUtils' picker, the template row opens VerificationActivity for request 303, and each payout
 * row opens PayTmDetailsActivity for request 304 with its mode number. In onActivityResult, 303
 * and 304 refresh the local data, and a picked picture is compressed, previewed and uploaded.
 * isProfileUpdating and loadingSpinner are shared with ProfilePicUploadResolver, which resets both
 * when the upload ends.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.PayoutDetails
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException

/**
 * The agent's name, email, phone and picture, with the sign-up template's answers and the payout
 * details a tap away. A new picture is uploaded as soon as it is taken or picked.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener {
    var fleetInfo: FleetInfo? = null
    /**
     * Set while an upload is queued; picture taps are ignored until ProfilePicUploadResolver
     * clears it, so only one upload runs at a time.
     */
    var isProfileUpdating = false
    lateinit var loadingSpinner: ProgressBar
    private lateinit var ivProfile: ImageView
    private lateinit var imageUtils: ImageUtils
    // 1 = UPI, 2 = bank account, 3 = Paytm, as PayTmDetailsActivity takes them
    private val payoutRows = intArrayOf(R.id.tvPayoutUpi, R.id.tvPayoutBank, R.id.tvPayoutPaytm)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        fleetInfo = appManager.getFleetInfo(this)
        imageUtils = ImageUtils(this)
        loadingSpinner = findViewById(R.id.loadingSpinner)
        ivProfile = findViewById(R.id.ivProfile)
        findViewById<TextView>(R.id.tvHeader).text = Restring.getString(this, R.string.profile_text)
        findViewById<TextView>(R.id.tvName).text = fleetInfo!!.name
        findViewById<TextView>(R.id.tvEmail).text = fleetInfo!!.email
        findViewById<TextView>(R.id.tvPhone).text = fleetInfo!!.phone
        findViewById<TextView>(R.id.tvSignupTemplate).text = Restring.getString(this, R.string.signup_details_text)
        findViewById<TextView>(R.id.tvPayoutDetails).text = Restring.getString(this, R.string.payout_details_text)
        // The template row is hidden when there are no saved answers, so its click branch only
        // runs when signup_template_data has entries.
        findViewById<View>(R.id.tvSignupTemplate).visibility =
            if (fleetInfo!!.signup_template_data.isNullOrEmpty()) View.GONE else View.VISIBLE
        PicassoUtils.loadCircularImage(fleetInfo!!.fleet_image, ivProfile, R.mipmap.profile_placeholder)
        setPayoutRows()
        Utils.setOnClickListener(this, findViewById(R.id.llBack), findViewById(R.id.rlProfileImage), findViewById(R.id.tvSignupTemplate),
            findViewById(R.id.tvPayoutUpi), findViewById(R.id.tvPayoutBank), findViewById(R.id.tvPayoutPaytm))
    }

    /**
     * Each mode's row, with the saved account beside the mode it was saved for.
     */
    private fun setPayoutRows() {
        val names = intArrayOf(R.string.upi_text, R.string.bank_account_text, R.string.paytm_text)
        val details = fleetInfo!!.payout_details
        // Row i stands for mode i + 1, so only the row matching transferMode gets the saved
        // account appended. For example, transferMode 2 turns the second row into the bank label,
        // a colon and beneficiaryAccount, while the other two rows show just their names. With no
        // payout details every row is a bare label.
        for (i in payoutRows.indices) {
            var text = Restring.getString(this, names[i])
            if (details != null && details.transferMode == i + 1)
                text += ": " + when (details.transferMode) {
                    1 -> details.beneficiaryVPA
                    2 -> details.beneficiaryAccount
                    else -> Utils.assign(details.beneficiaryEmail, details.beneficiaryPhoneNo)
                }
            findViewById<TextView>(payoutRows[i]).text = text
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            // pickImage gets 301 and 302, the codes onActivityResult treats as picture results:
            // 302 needs the returned Uri copied first, 301 does not.
            R.id.rlProfileImage -> if (!isProfileUpdating) imageUtils.pickImage(301, 302, 0)
            R.id.tvSignupTemplate -> {
                val bundle = Bundle()
                bundle.putBoolean(ProfileActivity::class.java.name, true)
                bundle.putBoolean("is_editable", true)
                bundle.putString(SignupTemplateData::class.java.name, fleetInfo!!.signup_template_name)
                bundle.putParcelableArrayList(UniversalPojo::class.java.name, fleetInfo!!.signup_template_data)
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                Transition.transitForResult(this, VerificationActivity::class.java, 303, bundle)
            }
            else -> {
                val bundle = Bundle()
                bundle.putInt("payout_mode", payoutRows.indexOf(v.id) + 1)
                bundle.putParcelable("payment_details_data", fleetInfo!!.payout_details)
                Transition.transitForResult(this, PayTmDetailsActivity::class.java, 304, bundle)
            }
        }
    }

    fun uploadProfilePic(userImage: String) {
        isProfileUpdating = true
        loadingSpinner.visibility = View.VISIBLE
        val params = MultipartParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .addFile("fleet_image", File(userImage))
            .build()
        // Progress and cancellation flags are false because loadingSpinner shows the upload
        // instead; the resolver keeps the path so a retry can resend the same file.
        RestClient.getApiInterface(this).updateProfileImage(params.map)
            .enqueue(ProfilePicUploadResolver(this, userImage, this, false, false))
    }

    private fun compressAndUploadImage() {
        val userImage = imageUtils.compressImage()
        if (userImage == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text))
            return
        }
        // The compressed file is previewed before the upload finishes, so the picture changes on
        // screen even if the upload later fails.
        PicassoUtils.loadCircularImage(userImage, ivProfile, R.mipmap.profile_placeholder)
        uploadProfilePic(userImage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // These two cases run before the RESULT_OK check, so they act on any result code; 304
        // still does nothing unless the extra is_data_updated is true.
        when (requestCode) {
            // The template screen keeps a saved edit in AppManager's FleetInfo
            303 -> fleetInfo = appManager.fleetInfo
            304 -> if (data != null && data.getBooleanExtra("is_data_updated", false)) {
                // The updated details are read from the extra named payout_mode and replace the
                // old ones before the rows are redrawn.
                fleetInfo!!.payout_details = data.getParcelableExtra<PayoutDetails>("payout_mode")
                setPayoutRows()
            }
        }
        // The picture requests only continue on RESULT_OK; a cancelled pick keeps the current
        // picture and starts no upload.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            301 -> compressAndUploadImage()
            302 -> try {
                imageUtils.copyFileFromUri(data!!.data)
                compressAndUploadImage()
            } catch (e: IOException) {
                Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text))
            }
        }
    }
}
