/*
 * Lets the user search for a place as they type, shows the matching predictions in a list and
 * hands the chosen place back to the calling activity as its result. Each edit to the search box
 * goes to afterTextChanged, which reschedules searchRunnable on searchHandler. When the runnable
 * fires, it stores the text in lastSearch and calls onSearchUpdate, which checks connectivity and
 * the map key, builds the query with getSearchRequest and pushes the response through
 * onListRefreshed into the adapter. Tapping a row calls onAddressSelected. Predictions with a
 * place ID are resolved by a place-details request handled by PlaceDetailsResolver, and the others
 * go straight to onSearchPicked, which sets the result and exits. llSearch is shown while a
 * request is in flight and hidden again when it completes.
 */
package com.obvalin.utility.placeapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.subtask.Location
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.placeapi.model.AutoComplete
import com.obvalin.utility.placeapi.model.Predictions

/**
 * An Activity that provides an auto complete place search.
 */
class PlaceSearchActivity : BaseActivity(), PlaceSearchAdapter.OnItemListener, TextWatcher,
    View.OnClickListener {

    private lateinit var etSearch: AppCompatEditText
    private lateinit var ivDelete: AppCompatImageButton
    private lateinit var vLogoSeperator: View

    internal lateinit var llSearch: LinearLayout
    internal lateinit var llAddressListParent: LinearLayout

    internal lateinit var rlNoSearchResult: RelativeLayout

    internal lateinit var tvNoSearchResults: TextView
    internal lateinit var rvSearchList: RecyclerView
    /**
     * Replaced as a whole, never edited in place, by onListRefreshed; it can be null after a
     * failed or empty search.
     */
    private var predictionList: ArrayList<Predictions>? = null
    private var placeSearchAdapter: PlaceSearchAdapter? = null
    /**
     * Text of the last search that was actually sent. afterTextChanged compares against it,
     * ignoring case, to skip repeat searches. It is reset to empty on failure or when the box is
     * cleared, so the same text can be searched again.
     */
    private var lastSearch = ""
    /**
     * Both the handler and the runnable are set in initViews, and afterTextChanged dereferences
     * them with !!, so initViews must run before any text change.
     */
    private var searchHandler: Handler? = null
    private var searchRunnable: Runnable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_search)
        initViews()
    }

    private fun initViews() {
        predictionList = arrayListOf()

        rvSearchList = findViewById(R.id.rvSearchList)
        etSearch = findViewById(R.id.etSearch)
        ivDelete = findViewById(R.id.ivDelete)

        llSearch = findViewById(R.id.llSearch)
        rlNoSearchResult = findViewById(R.id.rlNoSearchResult)
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults)
        vLogoSeperator = findViewById(R.id.vLogoSeperator)
        llAddressListParent = findViewById(R.id.llAddressListParent)

        // Starting state: the list is visible but empty, the no-results panel is hidden, and
        // llSearch stays invisible until a request starts.
        vLogoSeperator.visibility = View.GONE
        rvSearchList.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        llSearch.visibility = View.INVISIBLE
        etSearch.addTextChangedListener(this)

        Utils.setOnClickListener(this, ivDelete, findViewById(R.id.llBack))

        placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
        rvSearchList.layoutManager = LinearLayoutManager(this)
        rvSearchList.adapter = placeSearchAdapter

        // Reads the box when the runnable fires, not when it is scheduled, so the search uses the
        // text as it stands after the pause.
        searchRunnable = Runnable {
            lastSearch = Utils.get(etSearch)
            onSearchUpdate(lastSearch)
        }
        // The no-argument Handler binds to the looper of the current thread, which is the main
        // thread in onCreate, so the runnable can touch views.
        searchHandler = Handler()

        etSearch.requestFocus()
    }


    /**
     * Finishes with RESULT_CANCELED and no data, both from the back arrow (through onClick) and
     * from the system back press.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        Transition.exit(this)
    }

    /**
     * Interface method of PLaceSearchAdapter.
     *
     * @param prediction the prediction selected by the user
     */
    override fun onAddressSelected(prediction: Predictions) {
        // A prediction with a place ID is resolved through a details request before returning. One
        // without a place ID is returned with the location and address it already carries.
        if (Utils.hasData(prediction.placeID))
            getPlaceDetails(prediction)
        else
            onSearchPicked(prediction)

    }

    /**
     * Builds the autocomplete query: base fields first, then provider credentials chosen by
     * mapConfig.type. For Google, client_id and signature are sent only when both are present;
     * otherwise api_key is sent. For example, a client ID with an empty signature falls back to
     * api_key. With no mapConfig, only the base fields are sent. A type outside 1 to 3 adds only
     * the skip_cache, fm_token and options fields.
     */
    private fun getSearchRequest(searchKeyword: String): Map<String, String> {
        val fleetInfo = AppManager.getInstance().fleetInfo
        val mapConfig = fleetInfo.mapConfig
        val commonParams = CommonParams.Builder()
            .add("text", searchKeyword)
            .add("currentlatitude", LocationUtils.LATITUDE)
            .add("offering", 1)
            .add("type", Dependencies.getChannel(this))
            .add("currentlongitude", LocationUtils.LONGITUDE)
        if (mapConfig != null) {
            val jungleMap = mapConfig.jungleMap
            commonParams.add("skip_cache", jungleMap.skip_cache)
            commonParams.add("fm_token", jungleMap.android_fm_key)
            commonParams.add("options", mapConfig.type)
            // 1 = Here, 2 = Google, 3 = Mapbox
            if (mapConfig.type == 1) {
                val hereMap = mapConfig.hereMap
                commonParams.add("app_id", hereMap.appId)
                commonParams.add("app_code", hereMap.appCode)
            } else if (mapConfig.type == 2) {
                val googleMap = mapConfig.googleMap
                if (Utils.hasData(googleMap.clientId)) {
                    if (Utils.hasData(googleMap.signature)) {
                        commonParams.add("client_id", googleMap.clientId)
                        commonParams.add("signature", googleMap.signature)
                    } else {
                        commonParams.add("api_key", googleMap.apiKey)
                    }
                } else {
                    commonParams.add("api_key", googleMap.apiKey)
                }
            } else if (mapConfig.type == 3) {
                val mapBox = mapConfig.mapBox
                commonParams.add("access_token", mapBox.accessToken)
            }
        }
        return commonParams.build().map
    }

    /**
     * If the guard fails, it returns before any view changes, so the previous list stays on
     * screen. Otherwise it shows the loading state and hides the no-results panel before enqueuing
     * the call.
     */
    private fun onSearchUpdate(searchKeyword: String) {
        if (isInternetAndMapKeyNotAvailable())
            return
        llSearch.visibility = View.VISIBLE
        rvSearchList.visibility = View.VISIBLE
        llAddressListParent.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        vLogoSeperator.visibility = View.GONE
        RestClient.getJungleMapsApi().getAddressFromJunglePlaceApi(getSearchRequest(searchKeyword))
            .enqueue(object : ResponseResolver<AutoComplete>(this, false, true) {
                override fun success(result: AutoComplete) {
                    // The loading state is cleared first in both success and failure.
                    llSearch.visibility = View.INVISIBLE
                    try {
                        if (Utils.hasData(result.predictions)) {
                            onListRefreshed(result.predictions)

                        } else {
                            // When there are no predictions, the list is swapped for the
                            // no-results panel, whose text is the no_results_for string followed
                            // by the keyword, for example "<no_results_for> cafe". The adapter is
                            // then cleared.
                            rvSearchList.visibility = View.GONE
                            llAddressListParent.visibility = View.GONE
                            rlNoSearchResult.visibility = View.VISIBLE
                            tvNoSearchResults.text = String.format(
                                "%s %s", getString(R.string.no_results_for), searchKeyword
                            )
                            onListRefreshed(null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Utils.snackBar(this@PlaceSearchActivity, getString(R.string.some_error_occurred))
                    }


                }

                override fun failure(error: APIError<*>) {
                    // Clearing lastSearch means the next edit with the same text is searched again
                    // instead of being skipped.
                    lastSearch = ""
                    llSearch.visibility = View.INVISIBLE
                    rvSearchList.visibility = View.GONE
                    Utils.snackBar(this@PlaceSearchActivity, error.message)
                    onListRefreshed(null)
                }
            })
    }

    /**
     * Updates the place list
     */
    internal fun onListRefreshed(predictionList: ArrayList<Predictions>?) {
        // Null and empty are treated alike: both hide the separator and make the delete button
        // INVISIBLE, which keeps its space. The adapter is created if it is missing; otherwise its
        // data set is refreshed.
        this.predictionList = predictionList
        vLogoSeperator.visibility = if (!predictionList.isNullOrEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        ivDelete.visibility = if (!predictionList.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
        if (placeSearchAdapter == null) {
            placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
            rvSearchList.adapter = placeSearchAdapter
        } else placeSearchAdapter!!.refreshAdapterDataSet(predictionList)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Cancels any pending search first, so only the last edit in a burst can fire.
        searchHandler!!.removeCallbacks(searchRunnable)
        // Search only once typing pauses for 800 ms
        if (s.toString().length > 2 && !lastSearch.equals(Utils.get(etSearch), ignoreCase = true)) {
            if (searchHandler != null && searchRunnable != null) {
                searchHandler!!.postDelayed(searchRunnable!!, 800)
            }
        } else if (s.toString().isEmpty()) {
            lastSearch = ""
            onListRefreshed(null)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivDelete -> onDeleteSearch()
            R.id.llBack -> onBackPressed()
        }
    }

    /**
     * setText("") also makes afterTextChanged see an empty string, which resets lastSearch and
     * clears the list. The explicit onListRefreshed call repeats that clearing.
     */
    private fun onDeleteSearch() {
        vLogoSeperator.visibility = View.GONE
        etSearch.setText("")
        onListRefreshed(null)
    }

    /**
     * Returns true, after showing one snackbar, when the device is offline or fleetInfo.map has no
     * googleKey. Connectivity is checked first, so an offline device gets only that message. The
     * key check runs whatever mapConfig.type is.
     */
    private fun isInternetAndMapKeyNotAvailable(): Boolean {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text))
            return true
        }
        val fleetInfo: FleetInfo = AppManager.getInstance().fleetInfo
        return if (fleetInfo.map == null || Utils.isEmpty(fleetInfo.map.googleKey)) {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
            true
        } else {
            false
        }
    }

    /**
     * Same shape as getSearchRequest, but keyed by placeId, with fleetInfo.map.googleKey as
     * api_key up front. It sends neither skip_cache nor options.
     */
    private fun getPlaceDetailsRequest(prediction: Predictions): Map<String, String> {
        val fleetInfo = AppManager.getInstance().fleetInfo
        val mapConfig = fleetInfo.mapConfig
        val commonParams = CommonParams.Builder()
            .add("placeId", prediction.placeID)
            .add("api_key", fleetInfo.map.googleKey)
            .add("currentlatitude", LocationUtils.LATITUDE)
            .add("offering", 1)
            .add("type", Dependencies.getChannel(this))
            .add("currentlongitude", LocationUtils.LONGITUDE)
        if (mapConfig != null) {
            val jungleMap = mapConfig.jungleMap
            commonParams.add("fm_token", jungleMap.android_fm_key)
            // 1 = Here, 2 = Google, 3 = Mapbox
            if (mapConfig.type == 1) {
                val hereMap = mapConfig.hereMap
                commonParams.add("app_id", hereMap.appId)
                commonParams.add("app_code", hereMap.appCode)
            } else if (mapConfig.type == 2) {
                val googleMap = mapConfig.googleMap
                if (Utils.hasData(googleMap.clientId)) {
                    if (Utils.hasData(googleMap.signature)) {
                        commonParams.add("client_id", googleMap.clientId)
                        commonParams.add("signature", googleMap.signature)
                    } else {
                        commonParams.add("api_key", googleMap.apiKey)
                    }
                } else {
                    commonParams.add("api_key", googleMap.apiKey)
                }
            } else if (mapConfig.type == 3) {
                val mapBox = mapConfig.mapBox
                commonParams.add("access_token", mapBox.accessToken)
            }
        }
        return commonParams.build().map
    }

    /**
     * Uses the same guard as the search, so offline or keyless taps do nothing beyond the
     * snackbar.
     */
    private fun getPlaceDetails(prediction: Predictions) {
        if (isInternetAndMapKeyNotAvailable())
            return

        // Hides the keyboard after 200 ms on a separate Handler, so removing searchRunnable from
        // searchHandler never cancels this.
        Handler().postDelayed({ Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch) }, 200)

        llSearch.visibility = View.VISIBLE
        // The response is handled by PlaceDetailsResolver, which is given this activity and the
        // tapped prediction.
        RestClient.getJungleMapsApi().getPlaceDetailsFromPlaceID(getPlaceDetailsRequest(prediction))
            .enqueue(
                PlaceDetailsResolver(
                    this,
                    prediction,
                    this,
                    true,
                    true
                )
            )
    }

    /**
     * The Place search is completed. Returns the selected place to the caller
     * and closes the search activity
     */
    internal fun onSearchPicked(prediction: Predictions) {
        // The result bundle holds the location under the full class name of Location and the text
        // under "address"; callers must read those keys.
        llSearch.visibility = View.INVISIBLE
        val bundle = Bundle()
        var address = prediction.address
        // Prefixes the name when the address lacks it, using a case-sensitive check. For example,
        // name "Cafe" with address "1 Main St" gives "Cafe, 1 Main St", while "Cafe, 1 Main St" is
        // kept as it is. If either value is empty, the address is returned unchanged.
        if (Utils.hasData(address) && Utils.hasData(prediction.name)) {
            if (!address.contains(prediction.name!!))
                address = prediction.name + ", " + address
        }
        bundle.putParcelable(Location::class.java.name, prediction.location)
        bundle.putString("address", address)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }
}
