package com.obvalin.activities

import android.media.MediaPlayer
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.hippo.UnreadCountFor
import com.hippo.model.HippoError
import com.obvalin.R
import com.obvalin.appdata.Constants.TaskStatus.ACCEPTED
import com.obvalin.appdata.Constants.TaskStatus.ARRIVED
import com.obvalin.appdata.Constants.TaskStatus.ASSIGNED
import com.obvalin.appdata.Constants.TaskStatus.STARTED
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import org.json.JSONObject

public class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private var previewSeen = false

    private var vOverlay: View? = null
    private var rlMoreOptions: RelativeLayout? = null
    private var rlCall: RelativeLayout? = null
    private var rlMessage: RelativeLayout? = null
    var rlShimmerSlider: RelativeLayout? = null
    private var tvPositiveSlider: TextView? = null
    private lateinit var slider: OnlySeekableSeekBar

    private var hippoChatByUniqueIdAttributes: ChatByUniqueIdAttributes? = null
    private fun setContactDetailsVisibility() {
        val hasPhone: Boolean = when (currentTask!!.taskStatus) {
            ACCEPTED, STARTED, ARRIVED -> !Utils.isEmpty(currentTask!!.phoneNumber)
            else -> false
        }
        rlCall!!.visibility = if (hasPhone) View.VISIBLE else View.GONE

        val isHippoChannelExistForOrder = ((getFleetInfo() != null && getFleetInfo()!!.isHippoChatEnable
                && currentTask!!.isAdminTask
                && (currentTask!!.created_by != null && (currentTask!!.created_by?.toInt() == 4 || currentTask!!.created_by?.toInt() == 7))))

        rlMessage!!.visibility = if (when (currentTask!!.taskStatus) {
                    ACCEPTED, STARTED, ARRIVED -> (getFleetInfo() != null && getFleetInfo()!!.isPeerToPeerChatEnabled && (isHippoChannelExistForOrder
                            || !currentTask!!.hasMasking() && hasPhone))
                    else -> false
                }) {
            View.VISIBLE
        } else View.GONE
        if(rlMessage!!.visibility == View.VISIBLE && isHippoChannelExistForOrder){

            hippoChatByUniqueIdAttributes = getChatByUniqueIdAttributes()
            if(hippoChatByUniqueIdAttributes != null && NetworkUtils.isDeviceOnline(this)){
                HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes, object : UnreadCountFor{
                    override fun unreadCountFor(error: HippoError?, count: Int) {
                    }

                })
            }
        }
        rlCall!!.isEnabled = hasPhone
        rlMessage!!.isEnabled = hasPhone
    }

    fun checkTransactionIDExist(message: JSONObject?) {
        if (message != null) {
            HippoConfig.getInstance().setUpdatedChannelForCount(message)
        }

    }
    private fun getChatByUniqueIdAttributes(): ChatByUniqueIdAttributes?{
        val tags = ArrayList<String>()
        tags.add("Customer Support")
        tags.add("Obvalin")
        val builder : ChatByUniqueIdAttributes.Builder = ChatByUniqueIdAttributes.Builder()
        var transactionId = ""
        var channelName: String? = ""
        val otherUserUniqueKeys = java.util.ArrayList<String>()
        when (currentTask!!.created_by?.toInt()) {
            4 -> {
                transactionId = currentTask!!.job_id
                channelName = currentTask!!.job_id
                otherUserUniqueKeys.add("cust" + currentTask!!.order_id )
            }
            7 -> {
                try {
                    transactionId ="${currentTask!!.order_id.split("-")[1].split(",")[0]}_driver${Utils.toInt(getFleetInfo()!!.fleet_id)}"
                    channelName = "#" + transactionId
                    otherUserUniqueKeys.add("" + currentTask!!.fields.extras.jobAdditionalInfo.yeloCustomerId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
        }

        return builder.setTransactionId(transactionId)
            .setUserUniqueKey("driver" + Utils.toInt(getFleetInfo()!!.fleet_id))
            .setOtherUserUniqueKeys(otherUserUniqueKeys)
            .setChannelName(channelName)
            .setTags(tags)
            .build()
    }

    private fun showNegativeButton() {
        if (rlMoreOptions!!.visibility == View.VISIBLE && Prefs.with(this).getInt("cancel_count", 0) < 10) {
            manageNegativeActionUI()
            previewSeen = true
            val currentCount = Prefs.with(this).getInt("cancel_count", 0)
            Prefs.with(this).save("cancel_count", currentCount + 1)
            Log.e("CurrentCount", "" + currentCount)
            object : CountDownTimer(1500, 100) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    if (vOverlay!!.visibility == View.VISIBLE) {
                        manageNegativeActionUI()
                    }
                }
            }.start()
        }
    }

    private var fleetInfo: FleetInfo? = null
    var currentTask: Task? = null
    private fun manageNegativeButtonsVisibility(rlNegativeAction: View?) {
        if (isFinishing) {
            return
        }

        if (currentTask!!.taskStatus == ASSIGNED) {
            val isVisible = currentTask!!.acceptOptionalFieldValue == 1 ||
                    currentTask!!.nextPositiveStatus == STARTED && !currentTask!!.isHideCancelOption
            rlNegativeAction!!.visibility = if (isVisible) View.VISIBLE else View.GONE
            slider.progress = if (isVisible) 50 else 5
            slider.thumb = ContextCompat.getDrawable(this,if (isVisible) R.mipmap.start_ride else R.drawable.ic_only_positive_thumb )
            tvPositiveSlider!!.setPadding(0, 0, if (isVisible) Utils.dpToPx(this, 40f) else 0, 0)
            tvPositiveSlider!!.gravity = if (isVisible) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (isVisible) 0f else 33f), 0, 0, 0)
        }else if (currentTask!!.isEditable) {
            rlNegativeAction!!.visibility = if (currentTask!!.isHideFailedOption) View.GONE else View.VISIBLE
            slider.progress = if (currentTask!!.isHideFailedOption) 5 else 50
            slider.thumb = ContextCompat.getDrawable(this,if (currentTask!!.isHideFailedOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride )
            tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideFailedOption) 0 else Utils.dpToPx(this, 40f), 0)
            tvPositiveSlider!!.gravity = if (currentTask!!.isHideFailedOption) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (currentTask!!.isHideFailedOption) 33f else 0f), 0, 0, 0)
        } else {
            if (currentTask!!.isCompleted){
                rlNegativeAction!!.visibility = View.GONE
            } else {
                rlShimmerSlider!!.setPadding(Utils.dpToPx(this, if (currentTask!!.isHideCancelOption) 33f else 0f), 0, 0, 0)
                rlNegativeAction!!.visibility = if (currentTask!!.isHideCancelOption) View.GONE else View.VISIBLE
                slider.progress = if (currentTask!!.isHideCancelOption) 5 else 50
                slider.thumb = ContextCompat.getDrawable(this,if (currentTask!!.isHideCancelOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride )
                tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideCancelOption) 0 else Utils.dpToPx(this,
                        40f), 0)
                tvPositiveSlider!!.gravity = if (currentTask!!.isHideCancelOption) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
            }
        }
    }
}
