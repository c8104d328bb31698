/*
 * Base screen for the app's activities: it keeps the network credentials filled, listens for
 * config-download errors through a local broadcast receiver and shows a matching alert, and
 * watches connectivity through BaseActivityViewModel to warn when the device goes offline and
 * refresh the list fragment when it returns. It also counts touches across all activities to show
 * a configured interstitial ad, offers a timed store-rating dialog at launch, and swaps toolbar
 * views for search. Subclasses reuse helpers that search DataObject trees by list type, load
 * images with Glide and request JSON through ViewModelLoadJson, receiving results by overriding
 * handleFetchedJson. onCreate must run before anything touches viewModel, since it is assigned
 * there.
 */
package elnevo.interred.de.apppublishing

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.interred.de.apppublishing.fragments.ListContentFragment
import elnevo.interred.de.apppublishing.fragments.SimpleCustomDialogFragment
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelLoadJson
import elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel.BaseActivityViewModel

import appublishingnewsv2.interred.de.datalibrary.data.AdObject
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectContentRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectMetaRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import appublishingnewsv2.interred.de.datalibrary.data.old.DataObject
import appublishingnewsv2.interred.de.datalibrary.data.old.DataObjectContent
import appublishingnewsv2.interred.de.datalibrary.data.old.DataObjectMeta

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/**
 * Open base activity that is also a CoroutineScope, so coroutines launched from subclasses run on
 * the main dispatcher and are cancelled in onDestroy.
 */
@Suppress("DEPRECATION")
open class BaseActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Adding a plain Job replaces the SupervisorJob that MainScope carries, so a failing child
     * coroutine cancels the whole scope rather than only itself.
     */
    private val coroutineScope = MainScope() + Job()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
    /**
     * Right padding of the logo container as first seen nonzero; kept so onCreateOptionsMenu can
     * reapply it after clearing the other sides.
     */
    private var originalPaddingRight: Int = 0
    /**
     * Last dialog built by showErrorAlert; a new one is only built while this is null or no longer
     * showing.
     */
    private var noDataDialog: AlertDialog? = null
    /**
     * True while the offline dialog from showOfflineDialog is on screen, which stops a second one
     * from stacking on top.
     */
    private var showOffline = false
    private lateinit var viewModel: BaseActivityViewModel
    /**
     * Last known connectivity, so onNetworkChanged reacts only to transitions and not to every
     * repeated value.
     */
    private var wasOffline = false
    private var mBroadcastManager: LocalBroadcastManager? = null
    private var mBroadcastReceiver: BaseBroadcastReceiver? = null
    private var isRegistered = false
    /**
     * Image views keyed by view id, read by getImageViewById when a cached bitmap arrives through
     * MyCallbackHandler.
     */
    private val imageViews = SparseArray<ImageView>()
    /**
     * Ad configuration read from UserConfigurationManager on the first touch where it exists, then
     * reused for this activity instance.
     */
    private var mAdObject: AdObject? = null

    protected fun isTablet(): Boolean {
        return AppUtils.isTablet(this)
    }

    /**
     * Builds a German toolbar date line from today's calendar fields. Calendar.MONTH is zero-based
     * and DAY_OF_WEEK runs from 1 for Sunday to 7, which is why months is indexed directly and
     * days with day - 1. Example: on a Sunday the 7th in month index 2, the result is "SONNTAG,
     * 07. MÄRZ " followed by the four-digit year.
     */
    protected fun getDate(): String? {
        val calendar = GregorianCalendar.getInstance()
        val sYear: String = "" + calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        var sDay: String = "" + calendar.get(Calendar.DAY_OF_MONTH)
        val day = calendar.get(Calendar.DAY_OF_WEEK)

        // Pads single-digit days so the day always has two digits, turning "7" into "07".
        if (sDay.length == 1) {
            sDay = "0$sDay"
        }

        val months = arrayOf(
                // german
                "Januar", "Februar", "März", "April", "Mai", "Juni",
                "Juli", "August", "September", "Oktober", "November", "Dezember")

        val days = arrayOf(
                // german
                "SONNTAG", "MONTAG", "DIENSTAG", "MITTWOCH", "DONNERSTAG", "FREITAG", "SAMSTAG")

        var returnMonth = months[month]
        // Uppercases with German rules so "März" becomes "MÄRZ", matching the uppercase weekday
        // names.
        returnMonth = returnMonth.toUpperCase(Locale.GERMAN)

        return (days[day - 1] + ", " + sDay + ". "
        + returnMonth + " " + sYear)
    }

    /**
     * Fills the NetworkUtils credentials and token from string resources when the token is still
     * null or empty, the same check onCreate makes, so whichever activity resumes first leaves
     * them set. The config-download receiver is then registered again for the time the activity is
     * in the foreground.
     */
    override fun onResume() {
        if (NetworkUtils.theToken == null || NetworkUtils.theToken == "") {
            NetworkUtils.setHtAccessUsername(getString(R.string.htaccess_username))
            NetworkUtils.setHtAccessPassword(getString(R.string.htaccess_password))
            NetworkUtils.theToken = getString(R.string.error_message_string) + getString(R.string.error_message_string_the_second)
        }

        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager?.registerReceiver(mBroadcastReceiver!!, IntentFilter("CONFIG_DOWNLOAD_INTENT"))
        }
        viewModel.checkPermissions()
        super.onResume()
    }

    /**
     * Unregisters the config-download receiver so no config error alert is raised from this
     * activity while it is paused.
     */
    override fun onPause() {
        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager?.unregisterReceiver(mBroadcastReceiver!!)
        }
        super.onPause()
    }

    /**
     * Visibilities saved by enableSearch and restored by disableSearch; they stay GONE until the
     * first enableSearch.
     */
    private var preVisibilityLogo = View.GONE
    private var preVisibilityHeadline = View.GONE
    private var preVisibilityDate = View.GONE
    /**
     * Swaps the logo, headline and date for the search field, remembering their prior visibility.
     * Calls must alternate with disableSearch: two enableSearch calls in a row would record GONE
     * and lose the earlier state. All four views must exist in the layout, since the findViewById
     * results are used without null checks.
     */
    protected fun enableSearch() {
        val editText = findViewById<EditText>(R.id.edit_text_search)
        editText.visibility = View.VISIBLE
        val logo = findViewById<ImageView>(R.id.logo)
        val headline = findViewById<TextView>(R.id.toolbar_headline)
        val date = findViewById<TextView>(R.id.time_schedule_textview)

        preVisibilityLogo = logo.visibility
        preVisibilityHeadline = headline.visibility
        preVisibilityDate = date.visibility

        logo.visibility = View.GONE
        headline.visibility = View.GONE
        date.visibility = View.GONE
    }

    /**
     * Hides the search field and puts the three toolbar views back to what enableSearch recorded.
     */
    protected fun disableSearch() {
        val editText = findViewById<EditText>(R.id.edit_text_search)
        editText.visibility = View.GONE
        val logo = findViewById<ImageView>(R.id.logo)
        val headline = findViewById<TextView>(R.id.toolbar_headline)
        val date = findViewById<TextView>(R.id.time_schedule_textview)

        logo.visibility = preVisibilityLogo
        headline.visibility = preVisibilityHeadline
        date.visibility = preVisibilityDate
    }

    /**
     * Removes the receiver and cancels this activity's coroutine scope before destruction, so no
     * launched work keeps running for a finished screen.
     */
    override fun onDestroy() {
        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager?.unregisterReceiver(mBroadcastReceiver!!)
        }
        try {
            // cancel() on a scope throws IllegalStateException only when its context has no Job;
            // the exception is swallowed so destruction always continues.
            cancel()
        } catch (e: IllegalStateException) {
            // nothing to do
        }
        super.onDestroy()
    }

    /**
     * The view model must be obtained first because observeNetwork uses it and viewModel is
     * lateinit. A browser link passed in the launching intent is opened right away, and the
     * starting connectivity is recorded in wasOffline. LiveData delivers to an observer only once
     * its owner is started, so the first network value arrives after wasOffline has been set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(BaseActivityViewModel::class.java)
        observeNetwork()

        checkForBrowserToOpen()

        if (!AppUtils.isNetworkOnline(applicationContext)) {
            wasOffline = true
        }

        if (NetworkUtils.theToken == null || NetworkUtils.theToken == "") {
            NetworkUtils.setHtAccessUsername(getString(R.string.htaccess_username))
            NetworkUtils.setHtAccessPassword(getString(R.string.htaccess_password))
            NetworkUtils.theToken = getString(R.string.error_message_string) + getString(R.string.error_message_string_the_second)
        }

        // Registers the receiver for config-download status broadcasts sent within the app.
        mBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        mBroadcastReceiver = BaseBroadcastReceiver(this)
        if (mBroadcastManager != null) {
            mBroadcastManager?.registerReceiver(mBroadcastReceiver!!, IntentFilter("CONFIG_DOWNLOAD_INTENT"))
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Decides whether to offer the rating dialog. It does nothing once the user has rated, when
     * the launching intent lacks show_review_alert set to true, or when the day thresholds in
     * days_to_show_review_alert are empty. The first qualifying launch only stores its timestamp;
     * later launches compare the whole days elapsed since then with the thresholds.
     */
    private fun checkForReviewAlertToShow() {
        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        if (sharedPreferences.getBoolean("app_already_rated", false)) {
            return
        }
        intent?.let {
            if (it.extras?.getBoolean("show_review_alert", false) != true) {
                return
            }
        } ?: return

        val daysForDialog: IntArray = resources.getIntArray(R.array.days_to_show_review_alert)
        if (daysForDialog.isEmpty()) {
            return
        }

        var longOfFirstStart = sharedPreferences.getLong("long_of_first_app_start", 0)
        val now = Date()
        if (longOfFirstStart == 0L) {
            longOfFirstStart = now.time
            sharedPreferences.edit().putLong("long_of_first_app_start", longOfFirstStart).apply()
            return
        }

        val lastDayAlertWasShown: Long = sharedPreferences.getLong("day_of_last_shown_alert", 0)

        // abs keeps the difference positive even if the device clock now reads earlier than the
        // stored first start.
        val difference: Long = abs(now.time - longOfFirstStart)
        val diffDays = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS)
        // Example with thresholds 3 and 10: four days after the first start, 3 > 0 and 4 >= 3, so
        // 4 is stored and the dialog shows; at day 10, threshold 3 fails since 3 > 4 is false,
        // while 10 > 4 and 10 >= 10 shows it again. The stored value is the elapsed day count, not
        // the threshold, and at most one dialog shows per launch.
        for (day in daysForDialog) {
            if (day > lastDayAlertWasShown && diffDays >= day) {
                sharedPreferences.edit().putLong("day_of_last_shown_alert", diffDays).apply()
                val title = getResources().getString(R.string.new_feedback_title)
                val message = getResources().getString(R.string.new_feedback_message)
                val positiveButton = getResources().getString(R.string.new_feedback_rate)
                val negativeButton = getResources().getString(R.string.new_feedback_cancel)
                // The positive button is given id 0, which is the only id openAppStore acts on.
                val dialog = SimpleCustomDialogFragment.newInstance(
                        title,
                        message,
                        0,
                        positiveButton,
                        1,
                        negativeButton,
                        -1,
                        "",
                        0,
                        null)
                dialog.show(supportFragmentManager, "open_play_store")
                return
            }
        }
    }

    /**
     * The review check runs in onPostCreate, after subclasses have finished their own onCreate.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        checkForReviewAlertToShow()
        super.onPostCreate(savedInstanceState)
    }

    /**
     * Handles the rating dialog's button: id 0 marks the app as rated, so
     * checkForReviewAlertToShow returns early from then on, and opens the store page for this
     * package. Any other id does nothing.
     */
    fun openAppStore(buttonId: Int) {
        if (buttonId == 0) {
            val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
            sharedPreferences.edit().putBoolean("app_already_rated", true).apply()

            try {
                // The market scheme is tried first; if no store app handles it,
                // ActivityNotFoundException falls back to the store's web page in a browser.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
    }

    /**
     * Opens a URL from the launching intent in another app when the intent carries boolean=true,
     * type "external" and a URL; any other combination leaves the intent alone. onCreate carries
     * on afterwards, so this activity still starts beneath the opened viewer.
     */
    private fun checkForBrowserToOpen() {
        if (intent?.extras?.getBoolean("boolean", false) == true) {
            val bundle: Bundle = intent.extras ?: return
            val type = bundle.getString("type", null)
            val url = bundle.getString("URL", null)

            if (type == null || type != "external" || url == null) {
                // not an external url -> return
                return
            }

            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                // A missing viewer is only logged; the activity continues normally.
                Log.e("IntentError", e.message ?: "")
            }
        }
    }

    /**
     * Drives the interstitial ad. Each ACTION_DOWN bumps the shared counter, and an ad is
     * requested only if the ad config has interstitial layout and dfp type, accessibility services
     * are off, both parsed limits are positive, the counter has reached touches and more than time
     * seconds have passed since lastShown. Example with touches "5" and time "60": because counter
     * starts at -1 the first ad needs six downs, later ones five, each more than 60000 ms apart.
     * Every event is still passed to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            counter++
        }

        // The first event in the process starts the timer, so the first ad waits at least time
        // seconds from that moment.
        if (lastShown == -1L) lastShown = System.currentTimeMillis()

        if (mAdObject == null) {
            UserConfigurationManager.getPropertySerializable(this, "config_ad")?.let {
                if (it is AdObject) {
                    mAdObject = it
                }
            }
        }

        if (mAdObject != null && mAdObject!!.layout == "interstitial" && mAdObject!!.type == "dfp") {

            // A touches or time value that fails to parse stays -1, which fails the positive
            // checks and keeps the ad off.
            var touches = -1
            try {
                touches = Integer.parseInt(mAdObject!!.touches)
            } catch (e: NumberFormatException) {
                // NaN
            }

            var time = -1L
            try {
                time = java.lang.Long.parseLong(mAdObject!!.time)
            } catch (e: NumberFormatException) {
                // NaN
            }
            val accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            if (!accessibilityManager.isEnabled && time > 0 && touches > 0 && counter >= touches && System.currentTimeMillis() > lastShown + 1000 * time) {
                counter = 0
                lastShown = System.currentTimeMillis()
                val adUnitId = mAdObject!!.unitId
                // counter and lastShown are already reset at this point, so an empty unit id just
                // restarts the cycle without loading anything.
                if (adUnitId != "") {
                    val interstitial = PublisherInterstitialAd(this)
                    interstitial.adUnitId = adUnitId
                    // show the interstitial as soon as it has been loaded
                    val listener: AdListener = object : AdListener() {
                        // The ad is shown from its load callback, so a failed load shows nothing
                        // and the next attempt waits for a new full cycle.
                        override fun onAdLoaded() {
                            interstitial.show()
                        }
                    }
                    interstitial.adListener = listener
                    val adRequest = PublisherAdRequest.Builder().build()
                    interstitial.loadAd(adRequest)
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    /**
     * Shows a non-cancelable offline alert unless one from this method is already up; only its OK
     * button clears showOffline, letting the next call show it again.
     */
    fun showOfflineDialog() {
        if (showOffline) {
            return
        }

        val builder = AlertDialog.Builder(this)
                .setPositiveButton("OK") { dialog, _ ->
                    if (dialog != null) {
                        dialog.dismiss()
                        showOffline = false
                    }
                }
                .setTitle(R.string.error_message_title)
                .setMessage(R.string.error_message_offline)
        builder.setCancelable(false)
        builder.show()

        showOffline = true
    }

    /**
     * Zeroes the logo container's left, top and bottom padding while keeping its right padding.
     * The right value is captured on the first call where it is nonzero, so later calls reapply
     * that same value even if the padding was changed in between.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val logoContainer = findViewById<LinearLayout>(R.id.logo_container)
        if (logoContainer != null) {
            if (originalPaddingRight == 0) {
                originalPaddingRight = logoContainer.paddingRight
            }
            logoContainer.setPadding(0, 0, originalPaddingRight, 0)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The offline menu item opens the system internet connectivity panel on API 29 and later,
     * where Settings.Panel exists, and shows an explaining dialog on older versions. The result of
     * super is returned for every item, this one included.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_offline ) {
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    val panel = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    startActivityForResult(panel, 0)
                } catch (e: Exception) {
                    Log.e("MRO", "Error opening network settings on user interaction :$e")
                }
            } else {
                val builder = AlertDialog.Builder(this)
                        .setMessage(R.string.offline_icon_message)
                        .setTitle(R.string.offline_icon_title)
                        .setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                builder.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Writes getDate's text into the toolbar date view with the toolbar date font; layouts without
     * that view are skipped.
     */
    protected fun setDateToToolbar() {
        val date = findViewById<TextView>(R.id.time_schedule_textview)
        
        if (date != null) {

            date.text = getDate()

            // Font
            val fontManager = FontManager.getInstance(this)
            date.setTypeface(fontManager.toolbarDateFont)
        }
    }

    protected fun setToolbarTitle(title: String? = null) {
        setToolbarLogoInvisible()
    }

    /**
     * Makes the toolbar background fully transparent through the 00 alpha and hides logo and date
     * with INVISIBLE, so they keep their space in the layout. The toolbar itself must exist, as
     * its lookup result is used directly.
     */
    protected fun setToolbarLogoInvisible() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(Color.parseColor("#00FFFFFF"))

        toolbar.findViewById<View>(R.id.logo).visibility = View.INVISIBLE
        toolbar.findViewById<View>(R.id.time_schedule_textview).visibility = View.INVISIBLE
    }

    /**
     * Depth-first, pre-order search of a DataObjectRefactored tree for the first node whose key
     * equals Constants.listTypes[type]. The key is meta.layout, or layout_type when meta.type is
     * non-empty: layout "teaser" with type "big" gives "teaser_big". A node without meta never
     * matches but its children are still searched. An index at or past the end of listTypes throws
     * before any search; null input returns null.
     */
    protected fun getDataObjectByType(data: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        if (type >= Constants.listTypes.size) {
            throw IllegalArgumentException("type >= listTypes.size, use findDataObjectByType(DataObject, type) instead?!")
        }
        var returnData: DataObjectRefactored? = null
        if (data != null) {
            val meta: DataObjectMetaRefactored? = data.meta
            if (meta != null) {
                val name = meta.layout
                val objectType = meta.type
                var nameWithType = name
                if (objectType != null && objectType != "") {
                    nameWithType = "${name}_$objectType"
                }

                // With a null layout and a set type, the template yields the text "null_" plus the
                // type, since Kotlin string templates print null that way.
                if (nameWithType != null && nameWithType == Constants.listTypes[type]) {
                    returnData = data
                }
            }

            val children = data.children
            if (returnData == null && children != null) {
                for (child in children) {
                    val foundData = getDataObjectByType(child, type)
                    if (foundData != null) {
                        returnData = foundData
                        break
                    }
                }
            }
        }

        return returnData
    }

    /**
     * Routes every connectivity value from the view model into onNetworkChanged while this
     * activity's lifecycle is active.
     */
    private fun observeNetwork() {
        viewModel.networkOnlineLiveData.observe(this, Observer {
            onNetworkChanged(it)
        })
    }

    /**
     * Open for subclasses. Acts only on changes relative to wasOffline: coming back online calls
     * updateData(false) on a ListContentFragment in fragment_placeholder, and going offline shows
     * a dialog once until connectivity returns. Both transitions call invalidateOptionsMenu so
     * onCreateOptionsMenu runs again for the new state.
     */
    open fun onNetworkChanged(networkOnline: Boolean) {
        if (networkOnline) {
            if (wasOffline) {
                wasOffline = false

                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
                if (fragment != null && fragment is ListContentFragment) {
                    fragment.updateData(false)
                }
                invalidateOptionsMenu()
            }
        } else {
            if (!wasOffline) {
                wasOffline = true
                AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_offline_while_using_title)
                        .setMessage(R.string.dialog_offline_while_using_message)
                        .setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Same depth-first search and key rule as the DataObjectRefactored overload, applied to the
     * older DataObject tree.
     */
    protected fun getDataObjectByType(data: DataObject?, type: Int): DataObject? {
        if (type >= Constants.listTypes.size) {
            throw IllegalArgumentException("type >= listTypes.size, use findDataObjectByType(DataObject, type) instead?!")
        }
        var returnData: DataObject? = null
        if (data != null) {
            val meta: DataObjectMeta? = data.meta
            if (meta != null) {
                val name = meta.layout
                val objectType = meta.type
                var nameWithType = name
                if (objectType != null && objectType != "") {
                    nameWithType = "${name}_$objectType"
                }

                if (nameWithType != null && nameWithType == Constants.listTypes[type]) {
                    returnData = data
                }
            }

            if (returnData == null) {
                for (child in data.children) {
                    val foundData = getDataObjectByType(child, type)
                    if (foundData != null) {
                        returnData = foundData
                        break
                    }
                }
            }
        }

        return returnData
    }

    /**
     * Looks only at direct children, not deeper levels, and returns the content of the first child
     * whose numeric type equals the given one; null input, no children or no match give null.
     */
    protected fun findContentObjectInDataObject(dataObject: DataObjectRefactored?, type: Int): DataObjectContentRefactored? {
        var contentObject: DataObjectContentRefactored? = null
        if (dataObject != null) {
            val children = dataObject.children
            if (children != null && children.isNotEmpty()) {
                for (child in children) {
                    if (child.type == type) {
                        contentObject = child.content
                        break
                    }
                }
            }
        }
        return contentObject
    }

    /**
     * Same one-level lookup for the older DataObject type.
     */
    protected fun findContentObjectInDataObject(dataObject: DataObject?, type: Int): DataObjectContent? {
        var contentObject: DataObjectContent? = null
        if (dataObject != null) {
            val children = dataObject.children
            if (children != null && children.isNotEmpty()) {
                for (child in children) {
                    if (child.type == type) {
                        contentObject = child.content
                        break
                    }
                }
            }
        }
        return contentObject
    }

    /**
     * Builds the image URL for the requested resolution through AppUtils and lets Glide load it
     * into the view, with the request tied to this activity's lifecycle.
     */
    protected fun loadBitmap(url: String, mImageView: ImageView, requestedResolution: String, onlyScale: Boolean) {
        val appropriateUrl: String = AppUtils.buildUrlForImage(this, url, requestedResolution, onlyScale)
        Glide.with(this).load(appropriateUrl).into(mImageView)
    }

    /**
     * Returns null when no view is stored under the id.
     */
    protected fun getImageViewById(viewId: Int): ImageView? {
        return imageViews[viewId]
    }

    /**
     * Puts the bitmap cached for url into the view registered under viewId; nothing happens if no
     * view is registered.
     */
    private fun loadBitmapFromLruCache(url: String?, viewId: Int) {
        val bitmap = ImageLoader.getCachedBitmap(url)
        val imageView: ImageView? = getImageViewById(viewId)

        imageView?.setImageBitmap(bitmap)
    }

    protected fun sortChildren(o: DataObjectRefactored): ArrayList<DataObjectRefactored>? {
        return sortChildren(o.children)
    }

    /**
     * Starts a JSON load through the ViewModelLoadJson instance scoped to this activity. The
     * observer is attached only on the first call, so later calls add no duplicates and every
     * result, whichever request it belongs to, reaches handleFetchedJson with the URL, load id and
     * download type read from the result bundle. A loadType outside 0 to 2 starts nothing.
     */
    protected fun fetchJson(url: String, id: Int, loadType: Int, returnType: Int, doChecksumCheckIfRemoteFetch: Boolean) {
        val viewModel = ViewModelProviders.of(this).get(ViewModelLoadJson::class.java)
        if (!viewModel.data.hasObservers()) {
            viewModel.data.observe(this, Observer { bundle ->
                val o = bundle.get("json")
                val fetchedUrl = bundle.getString("URL", null)
                // Missing keys give -1 for type and load id and null for the URL.
                val type = bundle.getInt("download_type", -1)

                val loadId = bundle.getInt("load_id", -1)

                handleFetchedJson(fetchedUrl, loadId, type, o)
            })
        }

        // 0 = local only, 1 = remote only, 2 = remote and local
        when (loadType) {
            0 -> viewModel.loadJsonLocally(url, returnType, id)
            1 -> viewModel.loadJsonFromRemote(url, returnType, doChecksumCheckIfRemoteFetch, id)
            2 -> viewModel.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheckIfRemoteFetch, id)
        }
    }

    /**
     * Empty hook; subclasses override it to receive each fetchJson result, with result holding the
     * bundle's json entry.
     */
    protected open fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {

    }

    /**
     * Shows an error dialog chosen by response code, but ignores the call while the previous one
     * is still showing. 500 and unknown codes share the invalid-server-response text, 404 and 403
     * have their own, and 417 uses the offline title and finishes the activity when OK is pressed.
     */
    private fun showErrorAlert(responseCode: Int) {

        if (noDataDialog == null || noDataDialog?.isShowing == false) {
            val builder = AlertDialog.Builder(this)

            when (responseCode) {
                500 ->
                    builder.setMessage(getString(R.string.dialog_invalid_server_response))
                            .setTitle(getString(R.string.error_default_title))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                404 ->
                    builder.setMessage(getString(R.string.dialog_invalid_resource))
                            .setTitle(getString(R.string.error_default_title))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                417 ->
                    builder.setMessage(getString(R.string.dialog_invalid_certificate))
                            .setTitle(getString(R.string.dialog_offline_title))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                403 ->
                    builder.setMessage(getString(R.string.dialog_invalid_access))
                            .setTitle(getString(R.string.error_default_title))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                else -> {
                    builder.setMessage(getString(R.string.dialog_invalid_server_response))
                            .setTitle(getString(R.string.error_default_title))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                dialog.dismiss()
                            }
                }
            }

            noDataDialog = builder.create()
            noDataDialog?.show()
        }
    }

    /**
     * Receives config-download status broadcasts. It holds the activity only through a
     * WeakReference so a registered receiver does not keep a destroyed activity in memory; if the
     * activity is gone, the broadcast is dropped. Only status CONFIG_ERROR with an error code of 0
     * or more triggers showErrorAlert, and a missing code defaults to -1 and is ignored.
     */
    class BaseBroadcastReceiver internal constructor(parent: BaseActivity) : BroadcastReceiver() {
        private val parent: WeakReference<BaseActivity> = WeakReference(parent)
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "CONFIG_DOWNLOAD_INTENT" -> {
                    val bundle = intent.extras
                    if (bundle != null) {
                        val status = bundle.getString("CONFIG_DOWNLOAD_STATUS")
                        status?.let {
                            val activity = parent.get()
                            when (it) {
                                "CONFIG_ERROR" -> {
                                    val errorCode = bundle.getInt("CONFIG_ERROR", -1)
                                    if (errorCode > -1 && activity != null) {
                                        activity.showErrorAlert(errorCode)
                                    }
                                }
                                else -> {

                                }
                            }

                        }
                    }
                }
                else -> {

                }
            }
        }

    }


    protected fun sortChildren(dataToSort: ArrayList<DataObjectRefactored>?): ArrayList<DataObjectRefactored>? {
        return dataToSort
    }

    /**
     * Handles image results posted as Messages. what 200 records the image's URL and local path in
     * the image content provider and then shows the cached bitmap in the view with the given id;
     * what 400 only shows the cached bitmap. Other codes, a cleared activity or missing data are
     * ignored. The no-argument Handler constructor binds to the looper of the thread that creates
     * it.
     */
    class MyCallbackHandler internal constructor(parent: BaseActivity) : Handler() {
        private val parent: WeakReference<BaseActivity> = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = parent.get()
            if (activity != null) {
                if (msg.what == 200) {
                    val b = msg.data
                    if (b != null) {
                        val cR: ContentResolver = activity.contentResolver
                        val urlImage = b.getString("URL")
                        val imageLocalPath = b.getString("localpath")

                        // A missing view_id reads as 0.
                        val viewId = b.getInt("view_id")

                        val values = ContentValues()
                        values.put(ImageContract.ImageEntry.IMAGE_URL, urlImage)
                        values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, imageLocalPath)
                        cR.insert(ImageContract.ImageEntry.CONTENT_URI, values)
                        activity.loadBitmapFromLruCache(urlImage, viewId)
                    }
                } else if (msg.what == 400) {
                    val b = msg.data
                    if (b != null) {
                        val urlImage = b.getString("URL")
                        val viewId = b.getInt("view_id")
                        activity.loadBitmapFromLruCache(urlImage, viewId)
                    }
                }
            }
        }

    }

    /**
     * Shared by every BaseActivity instance, so touch count and last ad time carry over as the
     * user moves between screens. lastShown of -1 means the timer has not started; counter
     * starting at -1 means the first ACTION_DOWN brings it to 0.
     */
    companion object {
        internal var counter: Int = -1
        internal var lastShown: Long = -1L
    }
}
