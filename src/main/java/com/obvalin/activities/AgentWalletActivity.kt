/*
 * Shows an agent's wallet and credit balances and one day's transaction list, loaded from the
 * server for a single date with optional wallet-type, transaction-type and reference keyword
 * filters. onCreate binds the views, wires the clicks, builds a 42-cell month calendar and then
 * starts the first load. currentDate is the day whose data is loaded, while selectedDate only
 * records the last calendar tap until the user confirms it or leaves the screen. Filter choices
 * live as tick-icon visibility while the panel is open and are copied into walletType,
 * transactionType and searchKeyword only on Apply, which loadTransaction then sends.
 * isApiHitInProgress and isReloadPending allow one wallet request at a time and rerun the load
 * when the day or filter changes mid-request.
 */
package com.obvalin.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.TransactionAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.FleetInfo
import com.obvalin.model.Transaction
import com.obvalin.model.Wallet
import com.obvalin.model.WalletData
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Handles clicks for every tappable view itself and implements CalenderListener; the activity is
 * passed into CalendarAdapter, and the callbacks answer from currentDate or write into
 * selectedDate.
 */
class AgentWalletActivity : BaseActivity(), View.OnClickListener, CalenderListener {

    private val TAG: String = AgentWalletActivity::class.java.name

    /**
     * Last server result, replaced on every successful load; null until the first answer arrives.
     */
    private var transactionList: ArrayList<Transaction>? = null
    private var walletList: ArrayList<Wallet>? = null
    private var transactionAdapter: TransactionAdapter? = null
    /**
     * Day last tapped in the calendar, as yyyy-MM-dd. It stays null until a tap, is not cleared
     * when the calendar closes, and is returned to the caller on exit.
     */
    private var selectedDate: String? = null
    /**
     * Day whose transactions are shown and requested, in the date-only form made in setData;
     * isDateSelected and setDateText append " 00:00:00" to it before parsing.
     */
    private var currentDate: String? = null
    private lateinit var srlRefreshTransaction: SwipeRefreshLayout
    private lateinit var rvTransactionList: RecyclerView
    private lateinit var llFilter: RelativeLayout
    private lateinit var llFilterIcon: LinearLayout
    private lateinit var llCloseFilters: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var rlClearKeyword: RelativeLayout
    private lateinit var rlWalletTypeArrow: RelativeLayout
    private lateinit var rlClearWalletType: RelativeLayout
    private lateinit var vWallet: View
    private lateinit var imgTickWalletCredit: ImageView
    private lateinit var imgTickWalletWallet: ImageView
    private lateinit var imgTickTransactionDebit: ImageView
    private lateinit var imgTickTransactionCredit: ImageView
    private lateinit var rlTransactionTypeArrow: RelativeLayout
    private lateinit var rlClearTransactionType: RelativeLayout
    private lateinit var vTransaction: View
    private lateinit var tvFilterWalletCredit: TextView
    private lateinit var tvFilterWalletWallet: TextView
    private lateinit var tvFilterTransactionCredit: TextView
    private lateinit var tvFilterTransactionDebit: TextView

    private lateinit var rlFilterWalletCredit: RelativeLayout
    private lateinit var rlFilterWalletWallet: RelativeLayout
    private lateinit var rlFilterTransactionCredit: RelativeLayout
    private lateinit var rlFilterTransactionDebit: RelativeLayout
    private lateinit var btnApplyFilter: Button
    private lateinit var btnCancelCalender: Button
    private lateinit var btnViewTransaction: Button
    private lateinit var tvCreditBalanceValue: TextView
    private lateinit var tvWalletBalanceValue: TextView
    private lateinit var tvTransactionLabel: TextView
    private lateinit var tvCreditBalanceLabel: TextView
    private lateinit var tvWalletBalanceLabel: TextView
    private lateinit var llNoDataFound: LinearLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var imgFilterIcon: ImageView
    private lateinit var tvNoTaskMessage: TextView
    private lateinit var imgSunFace: ImageView
    private lateinit var llTransactionData: LinearLayout
    private lateinit var tvAllClear: TextView

    private var fleetInfo: FleetInfo? = null
    /**
     * Applied wallet filter: 0 means none, 1 the wallet ticked, 2 credit ticked, as set in
     * onFilterApplied and sent as wallet_type when non-zero.
     */
    private var walletType: Int = 0
    /**
     * Applied transaction filter: 0 none, 1 debit, 2 credit; sent as transaction_type only when
     * non-zero.
     */
    private var transactionType: Int = 0
    /**
     * Applied keyword sent as reference_id; text still in the search box but not applied is
     * ignored.
     */
    private var searchKeyword: String? = ""
    private var walletData: WalletData? = null
    /**
     * True while a wallet request is outstanding; cleared in onWalletApiHitFinished on both
     * success and failure.
     */
    private var isApiHitInProgress: Boolean = false
    /**
     * Set when loadTransaction is called during a running request, so the finished request's
     * answer is dropped and the load runs again.
     */
    private var isReloadPending: Boolean = false

    private lateinit var tvDate: TextView
    private lateinit var tvTodayDate: TextView
    private lateinit var layoutCalender: View
    private lateinit var ivCalendarOverlay: ImageView
    private var calendarAdapter: CalendarAdapter? = null
    private lateinit var pbLoadingCalendar: ProgressBar
    /**
     * Cells of the grid being shown, always rebuilt to 42 entries by renderMonthOnCalendar.
     */
    private var dateInfoList: ArrayList<DateInfo>? = null
    private var gvCalendar: MyGridView? = null
    /**
     * Month shown in the calendar, zero-based as in Calendar.MONTH (0 = January); the month
     * request adds one.
     */
    private var month: Int = 0
    private var year: Int = 0
    private lateinit var tvMonthYear: TextView
    private var dateUtils: DateUtils? = null

    /**
     * The order matters: initID must run before anything touches the lateinit views, and setData
     * must set fleetInfo before loadTransaction reads fleet_id with !! and before setStrings
     * builds the header from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_agent_wallet)
        initID()
        setListener()
        initCalendar()
        setData()
        loadTransaction(false)
        setStrings()
    }

    private fun setListener() {
        // Routes these views to onClick; btnPrevious, btnNext and tvMonthYear are registered
        // separately in initCalendar.
        Utils.setOnClickListener(this, findViewById<View>(R.id.llBack), findViewById<View>(R.id.llDate), llFilterIcon, ivCalendarOverlay, findViewById<View>(R.id.llCloseCalender), btnApplyFilter, llCloseFilters, findViewById<View>(R.id.llWalletBar), findViewById<View>(R.id.llTransactionBar), rlFilterWalletCredit, rlFilterWalletWallet, rlFilterTransactionCredit, rlFilterTransactionDebit, rlClearTransactionType, rlClearWalletType, btnCancelCalender, btnViewTransaction, findViewById<View>(R.id.ll_agent_wallet_filter), rlClearKeyword, findViewById<View>(R.id.llToday))
        // A pull-to-refresh reload keeps the current list on screen instead of the shimmer; the
        // spinner is stopped in onWalletApiHitFinished.
        srlRefreshTransaction.setOnRefreshListener { loadTransaction(true) }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // The clear icon is shown only while there is text. Both branches below leave
                // Apply visible, so any edit, including clearing the text, offers Apply.
                rlClearKeyword.visibility = if (editable.isNotEmpty()) View.VISIBLE else View.GONE
                if (editable.isNotEmpty())
                    btnApplyFilter.visibility = View.VISIBLE
                else
                    setApplyButtonVisibility()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun setData() {
        // Keeps the text before the first space, dropping the time part of today's date-time so
        // the value matches the yyyy-MM-dd form stored from calendar taps.
        currentDate = DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0]
        setDateText(currentDate)
        fleetInfo = Dependencies.getFleetInfo(this)
        findViewById<View>(R.id.llTaskDetails).visibility = View.GONE
        btnCancelCalender.text = Restring.getString(this, R.string.cancel)
        btnCancelCalender.background = ContextCompat.getDrawable(this, R.drawable.rounded_btn_background_white)
        btnCancelCalender.setTextColor(ContextCompat.getColor(this, R.color.app_text_color))
        btnViewTransaction.text = Restring.getString(this, R.string.view_transactions)
        rvTransactionList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // No filter is applied yet at this point, so this sets the unfiltered icon and the
        // no-filter empty-state texts.
        toggleFilter()
        // Shows 0.00 and the default wallet and credit labels until the first answer arrives.
        setWalletAdapter(null)
    }

    private fun initID() {
        llFilterIcon = findViewById(R.id.llFilterIcon)
        tvDate = findViewById(R.id.tvDate)
        srlRefreshTransaction = findViewById(R.id.srlRefreshTransaction)
        rvTransactionList = findViewById(R.id.rvTransactionList)
        ivCalendarOverlay = findViewById(R.id.ivCalendarOverlay)
        layoutCalender = findViewById(R.id.layout_calendar_view)
        tvMonthYear = findViewById(R.id.tvMonthYear)
        llFilter = findViewById(R.id.ll_agent_wallet_filter)
        btnApplyFilter = findViewById(R.id.btnApplyFilter)
        llCloseFilters = findViewById(R.id.llCloseFilters)
        etSearch = findViewById(R.id.etSearch)
        rlClearKeyword = findViewById(R.id.rlClearKeyword)
        rlWalletTypeArrow = findViewById(R.id.rl_wallet_type_arrow)
        rlClearWalletType = findViewById(R.id.rl_clear_wallet_type)
        vWallet = findViewById(R.id.vWallet)
        imgTickWalletCredit = findViewById(R.id.img_tick_wallet_credit)
        imgTickWalletWallet = findViewById(R.id.img_tick_wallet_wallet)
        imgTickTransactionDebit = findViewById(R.id.img_tick_transaction_debit)
        imgTickTransactionCredit = findViewById(R.id.img_tick_transaction_credit)
        rlTransactionTypeArrow = findViewById(R.id.rl_transaction_type_arrow)
        rlClearTransactionType = findViewById(R.id.rl_clear_transaction_type)
        vTransaction = findViewById(R.id.vTransaction)
        tvFilterWalletCredit = findViewById(R.id.tv_filter_wallet_credit)
        tvFilterWalletWallet = findViewById(R.id.tv_filter_wallet_wallet)
        tvFilterTransactionCredit = findViewById(R.id.tv_filter_transaction_credit)
        tvFilterTransactionDebit = findViewById(R.id.tv_filter_transaction_debit)
        rlFilterWalletCredit = findViewById(R.id.rl_filter_wallet_credit)
        rlFilterWalletWallet = findViewById(R.id.rl_filter_wallet_wallet)
        rlFilterTransactionCredit = findViewById(R.id.rl_filter_transaction_credit)
        rlFilterTransactionDebit = findViewById(R.id.rl_filter_transaction_debit)
        // The calendar's two buttons use the btnTravelSummary and btnViewTasks ids, which are the
        // ids onClick matches for cancel and view.
        btnCancelCalender = findViewById(R.id.btnTravelSummary)
        btnViewTransaction = findViewById(R.id.btnViewTasks)
        tvCreditBalanceValue = findViewById(R.id.tvCreditBalanceValue)
        tvWalletBalanceValue = findViewById(R.id.tvWalletBalanceValue)
        tvTransactionLabel = findViewById(R.id.tvTransactionLabel)
        tvCreditBalanceLabel = findViewById(R.id.tvCreditBalanceLabel)
        tvWalletBalanceLabel = findViewById(R.id.tvWalletBalanceLabel)
        llNoDataFound = findViewById(R.id.llNoDataFound)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        imgFilterIcon = findViewById(R.id.imgFilterIcon)
        tvNoTaskMessage = findViewById(R.id.tvNoTaskMessage)
        imgSunFace = findViewById(R.id.imgSunFace)
        llTransactionData = findViewById(R.id.llTransactionData)
        tvAllClear = findViewById(R.id.tvAllClear)
        // The shimmer does not start on its own; loadTransaction starts it for a non-swipe load
        // and onWalletApiHitFinished stops it.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ObjectAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ObjectAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
    }

    private fun setDateText(date: String?) {
        // Appends midnight because parseDateAs takes a full date-time; the header shows month name
        // and day in the fleet's locale.
        tvDate.text = DateUtils.getInstance().parseDateAs(date + " 00:00:00", "MMMM dd", Dependencies.getLocale(this), this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnTravelSummary,
            R.id.llCloseCalender,
            R.id.ivCalendarOverlay -> {
                // Closing without confirming: if a different day was tapped, the grid is redrawn
                // so the highlight follows currentDate again, since isDateSelected compares
                // against currentDate and not the tap.
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            R.id.btnViewTasks -> {
                // Confirming makes the tapped day the loaded day. If nothing was tapped, the
                // loaded day stays.
                this.currentDate = selectedDate ?: currentDate
                // The calendar closes first, then the chosen day loads; the header text changes
                // inside loadTransaction.
                manageCalenderVisibility(true)
                loadTransaction(false)
            }
            R.id.llBack -> onBackPressed()
            R.id.llDate -> {
                // The calendar opens only when online because opening it calls renderAndFetch,
                // which sends the month request.
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0)
                } else {
                    manageCalenderVisibility(false)
                }
            }
            R.id.llFilterIcon -> {
                // Skipped whenever Utils.isClickable returns false.
                if (!Utils.isClickable())
                    return
                showFiltersLayout(true)
                // Resets the ticks to the applied filter, so choices left unapplied the last time
                // the panel closed are dropped; Apply stays hidden until something changes.
                setWalletUI(this.walletType)
                setTransactionUI(this.transactionType)
                btnApplyFilter.visibility = View.GONE
            }
            R.id.ll_agent_wallet_filter -> {
                // Tapping the panel's background closes it without applying the pending choices.
                onFilterClicked()
            }
            R.id.btnApplyFilter -> {
                // The panel is hidden only at the end of its animation, so the ticks are still
                // readable here; toggleFilter runs at that same end, after onFilterApplied has
                // stored the new values, so the icon reflects the new filter.
                onFilterClicked()
                onFilterApplied()
            }
            R.id.llWalletBar -> {
                onWalletBarClicked()
            }
            R.id.llTransactionBar -> {
                onTransactionBarClicked()
            }
            // Wallet choices exclude each other: tapping one unticks the other and toggles itself.
            // Tapping Credit while Wallet is ticked leaves only Credit ticked, and tapping Credit
            // again leaves none, which Apply turns into 0.
            R.id.rl_filter_wallet_credit -> {
                imgTickWalletWallet.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(!isChecked(imgTickWalletCredit), imgTickWalletCredit, tvFilterWalletCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            R.id.rl_filter_wallet_wallet -> {

                imgTickWalletCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(!isChecked(imgTickWalletWallet), imgTickWalletWallet, tvFilterWalletWallet)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            // Same exclusive toggle for the transaction group: the credit choice unticks debit and
            // toggles itself.
            R.id.rl_filter_transaction_credit -> {
                imgTickTransactionDebit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                setFilterUI(!isChecked(imgTickTransactionCredit), imgTickTransactionCredit, tvFilterTransactionCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            // Debit unticks credit and toggles itself; on Apply a ticked debit becomes
            // transactionType 1.
            R.id.rl_filter_transaction_debit -> {

                imgTickTransactionCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(!isChecked(imgTickTransactionDebit), imgTickTransactionDebit, tvFilterTransactionDebit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            R.id.rl_clear_wallet_type -> {

                // Clears only the ticks in the panel; walletType itself stays as applied until
                // Apply is pressed.
                rlClearWalletType.visibility = View.GONE
                setWalletUI(0)
                setApplyButtonVisibility()
            }
            R.id.rl_clear_transaction_type -> {

                // Clears only the pending transaction ticks; transactionType changes only on
                // Apply.
                rlClearTransactionType.visibility = View.GONE
                setTransactionUI(0)
                setApplyButtonVisibility()
            }
            R.id.llCloseFilters -> {
                onFilterClicked()
            }
            R.id.rlClearKeyword -> {
                // Setting empty text also fires afterTextChanged, which hides the clear icon.
                etSearch.setText("")
                setApplyButtonVisibility()
            }
            // Tapping the title jumps back to the current month; it does nothing if that month is
            // already shown.
            R.id.tvMonthYear -> renderCurrentMonth()
            R.id.btnNext -> renderNextMonth()
            R.id.btnPrevious -> renderPreviousMonth()
            R.id.llToday -> {
                // Today loads today's date directly and closes the calendar without touching
                // selectedDate.
                currentDate = DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0]
                manageCalenderVisibility(true)
                loadTransaction(false)
                calendarAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows Apply after any change to the pending choices; nothing compares them with the applied
     * values.
     */
    private fun setApplyButtonVisibility() {
        btnApplyFilter.visibility = View.VISIBLE
    }

    /**
     * Each group's clear link is shown only while one of its two options is ticked.
     */
    private fun checkForClearStatusButton() {
        val status = isChecked(imgTickTransactionCredit) || isChecked(imgTickTransactionDebit)
        val type = isChecked(imgTickWalletCredit) || isChecked(imgTickWalletWallet)
        rlClearWalletType.visibility = if (type) View.VISIBLE else View.GONE
        rlClearTransactionType.visibility = if (status) View.VISIBLE else View.GONE
    }

    /**
     * Tick visibility is the only record of a pending choice; INVISIBLE, as set by setFilterUI,
     * counts as unchecked.
     */
    private fun isChecked(imgTick: ImageView): Boolean {
        return imgTick.visibility == View.VISIBLE
    }

    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // Wraps at the year boundary: from month 0 (January) the calendar goes to month 11 of the
        // year before.
        if (this.month == 0) {
            this.month = 11
            this.year--
        } else
            this.month--
        renderAndFetch()
    }

    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // From month 11 (December) the calendar wraps to month 0 of the next year.
        if (this.month == 11) {
            this.month = 0
            this.year++
        } else
            this.month++
        renderAndFetch()
    }

    private fun onWalletBarClicked() {
        // Toggles the wallet group open or shut; the arrow is rotated 180 degrees when the group
        // is collapsed and 0 when it is open.
        val isOpen = vWallet.visibility == View.VISIBLE
        vWallet.visibility = if (isOpen) View.GONE else View.VISIBLE
        rlWalletTypeArrow.rotation = if (isOpen) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    private fun onTransactionBarClicked() {
        // Same toggle for the transaction group and its arrow.
        val isOpen = vTransaction.visibility == View.VISIBLE
        vTransaction.visibility = if (isOpen) View.GONE else View.VISIBLE
        rlTransactionTypeArrow.rotation = if (isOpen) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Closes the panel without applying the pending choices; does nothing when Utils.isClickable
     * returns false.
     */
    private fun onFilterClicked() {
        if (!Utils.isClickable())
            return
        showFiltersLayout(false)
        Utils.hideSoftKeyboard(this, etSearch)
    }

    /**
     * Sets the transaction ticks from a stored code: 1 ticks debit, 2 ticks credit, 0 clears both
     * and hides the clear link; any other value changes nothing.
     */
    private fun setTransactionUI(transactionType: Int) {
        when (transactionType) {
            0 -> {
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                rlClearTransactionType.visibility = View.GONE
            }
            1 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(true, imgTickTransactionDebit, tvFilterTransactionDebit)
            }
            2 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                setFilterUI(true, imgTickTransactionCredit, tvFilterTransactionCredit)
            }
        }
    }

    private fun onFilterApplied() {
        // Turns the ticks into codes; because each group allows at most one tick, the order of the
        // checks only decides the code, for example debit ticked gives 1 and credit ticked gives
        // 2.
        this.transactionType = if (imgTickTransactionDebit.visibility == View.VISIBLE)
            1
        else if (imgTickTransactionCredit.visibility == View.VISIBLE)
            2
        else
            0
        this.walletType = if (imgTickWalletWallet.visibility == View.VISIBLE)
            1
        else if (imgTickWalletCredit.visibility == View.VISIBLE)
            2
        else
            0
        // The keyword is read from the search box only here, so typed text becomes the filter only
        // on Apply.
        this.searchKeyword = Utils.get(etSearch)
        loadTransaction(false)
    }

    /**
     * A filter counts as applied when either type is non-zero or the keyword is non-empty; types 0
     * and 0 with an empty or null keyword give false.
     */
    private fun isFilterApplied(): Boolean {
        return if (this.transactionType == 0 && walletType == 0) {
            if (searchKeyword == null || this.searchKeyword!!.length <= 0) false else true
        } else
            true

    }

    /**
     * Sets the wallet ticks from a stored code: 1 ticks wallet, 2 ticks credit, 0 clears both;
     * other values change nothing.
     */
    private fun setWalletUI(walletType: Int) {
        when (walletType) {
            0 -> {
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                rlClearWalletType.visibility = View.GONE
            }
            1 -> {
                rlClearWalletType.visibility = View.VISIBLE
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(true, imgTickWalletWallet, tvFilterWalletWallet)
                rlClearWalletType.visibility = View.VISIBLE
            }
            2 -> {
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(true, imgTickWalletCredit, tvFilterWalletCredit)
                rlClearWalletType.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Back closes the calendar first, then the filter panel, and only then leaves, returning
     * selected_date, which is null if no day was ever tapped.
     */
    override fun onBackPressed() {
        if (layoutCalender.visibility == View.VISIBLE)
            manageCalenderVisibility(true)
        else if (llFilter.visibility == View.VISIBLE)
            showFiltersLayout(false)
        else {
            val resultBundle = Bundle()
            resultBundle.putString("selected_date", selectedDate)
            val returnIntent = Intent()
            returnIntent.putExtras(resultBundle)
            setResult(Activity.RESULT_OK, returnIntent)
            Transition.exit(this)
        }
    }

    private fun showFiltersLayout(isShow: Boolean) {
        // On opening, both groups are collapsed and the search box is refilled with the applied
        // keyword, so unapplied text does not carry over.
        if (isShow) {
            vWallet.visibility = View.GONE
            rlWalletTypeArrow.rotation = 180f
            vTransaction.visibility = View.GONE
            rlTransactionTypeArrow.rotation = 180f
            etSearch.setText(searchKeyword)
        }
        // The same listener serves both directions: the panel becomes visible when the bounce-in
        // starts and is removed only when the slide-out ends.
        YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp).duration(600).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                if (isShow)
                    llFilter.visibility = View.VISIBLE
                // This runs on closing too, so focus and the keyboard are requested briefly and
                // then hidden at the end of the slide-out.
                etSearch.requestFocus()
                Utils.showSoftKeyboard(this@AgentWalletActivity, etSearch)
            }

            override fun onAnimationEnd(animator: Animator) {
                if (!isShow) {
                    AppManager.getInstance().logFirebaseEvent("close_filter")
                    llFilter.visibility = View.GONE
                    etSearch.clearFocus()
                    // Updates the filter icon and the empty-state wording for whatever filter is
                    // applied now.
                    toggleFilter()
                    Utils.hideSoftKeyboard(this@AgentWalletActivity, etSearch)
                }
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        }).playOn(llFilter)
    }

    /**
     * Opens the calendar when passed false and closes it when passed true; opening rebuilds the
     * shown month and sends its request before the animation starts.
     */
    fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (!isCalenderVisible) {
            renderAndFetch()
            YoYo.with(Techniques.BounceInDown).duration(500).withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // The calendar and overlay become visible at the start so the bounce-in is
                    // seen, while the overlay fades in over a slightly longer time.
                    layoutCalender.visibility = View.VISIBLE
                    ivCalendarOverlay.visibility = View.VISIBLE
                    YoYo.with(Techniques.FadeIn).duration(550).playOn(ivCalendarOverlay)
                }

                override fun onAnimationEnd(animator: Animator) {
                    AppManager.getInstance().logFirebaseEvent("open_calendar")
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            }).playOn(layoutCalender)
        } else {
            YoYo.with(Techniques.SlideOutUp).duration(300).withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    YoYo.with(Techniques.FadeOut).duration(350).playOn(ivCalendarOverlay)
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Views are hidden only after the slide-out ends so the animation stays
                    // visible while it plays.
                    layoutCalender.visibility = View.GONE
                    ivCalendarOverlay.visibility = View.GONE
                    AppManager.getInstance().logFirebaseEvent("close_calendar")
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            }).playOn(layoutCalender)
        }
    }

    /**
     * Title, grid and request always change together for the month held in month and year.
     */
    private fun renderAndFetch() {
        setMonthYear()
        renderMonthOnCalendar()
        fetchTasksCountFor()
    }

    /**
     * Sends the shown month one-based, so month 0 goes out as 1; the progress bar stays up until
     * either outcome arrives.
     */
    private fun fetchTasksCountFor() {
        val month = this.month
        val year = this.year
        pbLoadingCalendar.visibility = View.VISIBLE
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("month", month + 1).add("year", year).add("version", "v2").build()
        RestClient.getApiInterface(this).viewTasksForMonth(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                pbLoadingCalendar.visibility = View.GONE
            }

            override fun failure(error: APIError<*>) {
                pbLoadingCalendar.visibility = View.GONE
            }
        })
    }

    private fun setMonthYear() {
        // Formats the first day of the shown month in the device locale, unlike tvDate, which uses
        // the fleet's locale.
        val firstOfMonth = GregorianCalendar(this.year, this.month, 1).time
        tvMonthYear.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(firstOfMonth)
    }

    /**
     * Builds six rows of seven cells: the month's days, earlier cells filled from the previous
     * month and later cells from the next. If the 1st gives a day-of-week value of 4 and the
     * previous month has 30 days, three leading cells 28, 29, 30 go first; with a 31-day month
     * that makes 34 cells, so trailing cells 1 to 8 are added.
     */
    private fun renderMonthOnCalendar() {
        this.dateInfoList = ArrayList()
        val datesOfThisMonths = dateUtils!!.getAllDatesInMonth(this.month, this.year)
        val firstDateOfThisMonths = datesOfThisMonths[0]
        val cal = GregorianCalendar(firstDateOfThisMonths.year, firstDateOfThisMonths.month, firstDateOfThisMonths.day)
        val dayOfFirstDate = dateUtils!!.get(cal, Calendar.DAY_OF_WEEK)
        // The previous month wraps as well: month 0 uses month 11 of the year before, for its day
        // count.
        val previousMonth = if (this.month == 0) 11 else this.month - 1
        val previousYear = if (this.month == 0) this.year - 1 else this.year
        val daysInPreviousMonths = dateUtils!!.getDaysCount(previousMonth, previousYear)
        // A day-of-week value of 1 for the first day gives no leading cells.
        val leadingDaysSkipped = dayOfFirstDate - 1
        for (dateItem in datesOfThisMonths) {
            val day = DateInfo()
            day.setDateItem(dateItem)
            this.dateInfoList!!.add(day)
        }
        // fill the first week with the last days of the previous month
        for (offset in 0 until leadingDaysSkipped) {
            // Each cell is inserted at index 0 while counting down from the last day, so the
            // leading cells end up in ascending order.
            val dayItem = DateItem.create(daysInPreviousMonths - offset)
            val day = DateInfo()
            day.setDateItem(dayItem)
            day.setIsExtra(true)
            this.dateInfoList!!.add(0, day)
        }
        var i = 1
        // Whatever is left of the 42 cells is filled with days 1, 2, 3 and onward, marked as
        // extra.
        val trailingDaysNeeded = 42 - this.dateInfoList!!.size
        while (i <= trailingDaysNeeded) {
            val dayItem = DateItem.create(i)
            val day = DateInfo()
            day.setDateItem(dayItem)
            day.setIsExtra(true)
            this.dateInfoList!!.add(day)
            datesOfThisMonths.add(DateItem.create(i))
            i++
        }
        invokeAdapter()
    }

    private fun invokeAdapter() {
        // A new adapter is built for every render, replacing the one whose redraws onClick
        // triggers.
        this.calendarAdapter = CalendarAdapter(this, this.dateInfoList!!)
        gvCalendar!!.adapter = calendarAdapter
    }

    /**
     * Binds the calendar views and renders once; month and year start at 0, which never matches
     * the current month and year, so the first render and its request always run.
     */
    private fun initCalendar() {
        dateUtils = DateUtils.getInstance()
        tvTodayDate = findViewById(R.id.tvTodayDate)
        tvMonthYear = findViewById(R.id.tvMonthYear)
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar)
        gvCalendar = findViewById(R.id.gvCalendar)
        findViewById<View>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        tvMonthYear.setOnClickListener(this)
        renderCurrentMonth()
    }

    private fun renderCurrentMonth() {
        val month = dateUtils!!.currentMonth
        val year = dateUtils!!.currentYear
        // Returns early when the current month is already shown, so no new request is sent.
        if (this.month == month && this.year == year)
            return
        this.month = month
        this.year = year
        renderAndFetch()
    }

    override fun isDateSelected(dateItem: DateItem): Boolean {
        // Rebuilds currentDate as a date on every call and compares day, month and year, so
        // DateItem's month must use the same zero-based numbering as Calendar.MONTH.
        val date = DateUtils.getInstance().getDate(currentDate + " 00:00:00", this)
        val cal = Calendar.getInstance()
        cal.time = date
        return dateItem.day == cal.get(Calendar.DAY_OF_MONTH) && dateItem.month == cal.get(Calendar.MONTH) && dateItem.year == cal.get(Calendar.YEAR)
    }

    /**
     * Marks an option by tick visibility and text weight together; isChecked reads only the tick.
     */
    private fun setFilterUI(isSelect: Boolean, imgTick: ImageView, tvStatus: TextView) {
        imgTick.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        tvStatus.setTextAppearance(this, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
    }

    private fun loadTransaction(isSwipeRefresh: Boolean) {
        if (!isSwipeRefresh) {
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
            llTransactionData.visibility = View.GONE
            llNoDataFound.visibility = View.GONE
        }
        // The guard comes after the shimmer is shown, so a non-swipe reload while a request is
        // running still switches to the loading state. The running request's answer is for the
        // old day or filter, so the load is made again once it finishes.
        if (isApiHitInProgress) {
            isReloadPending = true
            return
        }
        isApiHitInProgress = true
        isReloadPending = false
        setDateText(currentDate)
        // Asks for the whole of one day, with currentDate as both start and end, using the negated
        // time-zone offset in minutes and a very large limit so one request returns all rows.
        val paramsBuilder = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("fleet_id", fleetInfo!!.fleet_id).add("starting_date", currentDate).add("ending_date", currentDate).add("timezone", -Dependencies.getTimeZoneInMinutes()).add("limit", 999999999)
        // Zero codes and an empty keyword are left out of the request entirely.
        if (this.walletType != 0)
            paramsBuilder.add("wallet_type", this.walletType)
        if (this.transactionType != 0)
            paramsBuilder.add("transaction_type", this.transactionType)
        if (searchKeyword != null && searchKeyword!!.length > 0)
            // Only the applied keyword is sent, not text typed and closed without Apply.
            paramsBuilder.add("reference_id", searchKeyword)

        val params = paramsBuilder.build()
        RestClient.getApiInterface(this).getAgentWalletData(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                val walletData = commonResponse.toResponseModel(WalletData::class.java) as WalletData
                // Must run before the pending check: it clears isApiHitInProgress, without which
                // the call below would only set the pending flag again.
                onWalletApiHitFinished()
                // A request made while this one was running means this answer belongs to an old
                // day or filter, so it is dropped and the load runs again.
                if (isReloadPending) return loadTransaction(false)
                setTransactionData(walletData)
            }

            override fun failure(error: APIError<*>) {
                onWalletApiHitFinished()
                if (isReloadPending) return loadTransaction(false)
                // A failed load shows the empty state, with the wording toggleFilter last set.
                llNoDataFound.visibility = View.VISIBLE
                llTransactionData.visibility = View.GONE
            }
        })
    }

    /**
     * Stores the whole answer and fills the list and the balances from it.
     */
    private fun setTransactionData(walletData: WalletData) {
        this.walletData = walletData
        this.transactionList = walletData.transactionHistory
        this.walletList = walletData.walletBalance
        setTransactionAdapter(transactionList)
        setWalletAdapter(this.walletList)
    }

    private fun setTransactionAdapter(transactionList: ArrayList<Transaction>?) {
        // A null or empty history shows the empty state instead of an adapter.
        if (transactionList == null || transactionList.isEmpty()) {
            llNoDataFound.visibility = View.VISIBLE
            llTransactionData.visibility = View.GONE
            return
        }
        transactionAdapter = TransactionAdapter(this, transactionList)
        rvTransactionList.adapter = transactionAdapter
        llTransactionData.visibility = View.VISIBLE
        llNoDataFound.visibility = View.GONE
    }

    /**
     * Stops the pull spinner and the shimmer and frees the request slot, on success and failure
     * alike.
     */
    private fun onWalletApiHitFinished() {
        srlRefreshTransaction.isRefreshing = false
        isApiHitInProgress = false
        shimmerFrameLayout.visibility = View.GONE
        shimmerFrameLayout.stopShimmerAnimation()
    }

    /**
     * The filter icon, the face image and the two empty-state texts all depend on whether a filter
     * is applied.
     */
    private fun toggleFilter() {
        val isFilterApplied = isFilterApplied()
        imgFilterIcon.setImageResource(if (isFilterApplied) R.drawable.filter_applied_white else R.drawable.ic_combined_shape)
        imgSunFace.setBackgroundResource(if (isFilterApplied) R.drawable.ic_sad_face else R.drawable.ic_sun)
        tvNoTaskMessage.text = Restring.getString(this, if (isFilterApplied) R.string.no_transaction_found_for_the_filter_applied else R.string.no_transaction_found_for_this_day)
        tvAllClear.text = Restring.getString(this, if (isFilterApplied) R.string.no_result_found else R.string.all_clear)
    }

    private fun setWalletAdapter(walletList: ArrayList<Wallet>?) {
        // Resets both values first, so a wallet type missing from the answer shows 0.00.
        tvWalletBalanceValue.text = "0.00"
        tvCreditBalanceValue.text = "0.00"
        if (walletList != null && walletList.size > 0) {
            for (wallet in walletList) {
                // Type 1 fills the wallet row and type 2 the credit row with the server's name and
                // a two-decimal balance in the fleet locale; rows of any other type are ignored.
                if (wallet.walletType == 1) {
                    tvWalletBalanceLabel.text = wallet.walletName
                    tvWalletBalanceValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                }
                if (wallet.walletType == 2) {
                    tvCreditBalanceLabel.text = wallet.walletName
                    tvCreditBalanceValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                }
            }
        } else {
            // With no rows the default labels are shown upper-cased in the fleet's locale; with
            // rows, labels are only replaced by the rows that match.
            tvWalletBalanceLabel.text = Restring.getString(this, R.string.wallet).toUpperCase(Dependencies.getLocale(this))
            tvCreditBalanceLabel.text = Restring.getString(this, R.string.credit).toUpperCase(Dependencies.getLocale(this))
        }

    }

    private fun setStrings() {
        val tvWalletHeader = findViewById<TextView>(R.id.tvWalletHeader)
        val walletTitle: String
        if (fleetInfo != null)
            // The header uses the fleet's own term for itself followed by the wallet word when
            // fleet info exists, and the generic agent-wallet title otherwise.
            walletTitle = fleetInfo!!.getCallFleetAs(this) + " " + Restring.getString(this, R.string.wallet)
        else
            walletTitle = Restring.getString(this, R.string.agent_wallet)
        tvWalletHeader.text = walletTitle
        findViewById<TextView>(R.id.tv_wallet_type).text = Restring.getString(this, R.string.wallet_type)
        findViewById<TextView>(R.id.tv_transaction_type).text = Restring.getString(this, R.string.transaction_type)
        findViewById<TextView>(R.id.tv_clear_transaction_type).text = Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_clear_wallet_type).text = Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_filter_wallet_credit).text = Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_wallet_wallet).text = Restring.getString(this, R.string.wallet)
        findViewById<TextView>(R.id.tv_filter_transaction_credit).text = Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_transaction_debit).text = Restring.getString(this, R.string.debit)
        tvTransactionLabel.text = Restring.getString(this, R.string.transactions)
        btnApplyFilter.text = Restring.getString(this, R.string.apply)
        etSearch.hint = Restring.getString(this, R.string.search)
        // The Today button shows today's day of the month in the fleet's locale.
        tvTodayDate.text = DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this))
    }

    override fun onDateSelected(date: String) {
        // Parses the tapped cell's date and stores it as yyyy-MM-dd; nothing loads until the view
        // button confirms it.
        val date = DateUtils.getInstance().getDate(date, this)
        selectedDate = DateUtils.getInstance().getFormattedDate(date, "yyyy-MM-dd")
    }

    override fun updateCalender(dateTasks: DateTasks) {
        
    }
}
