/*
 * Robolectric tests of the account flow against the test content server. They cover the login
 * field check and server errors, the region picker after a successful login, the refresh of
 * permissions and regions on each start, keeping stored data when a refresh fails, logout from the
 * drawer, the purchase list and the subscription expiration screen. The tests use AppTestSupport's
 * loadConfig, startFromLauncher, server and app, and waitFor waits for conditions that background
 * work makes true. Tests that change the server's users set them back to null in finally.
 */
package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ContentServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestSupport() {

    /**
     * Builds a fresh login screen on each call and submits the fields through the primary button;
     * the answer arrives later, so callers wait for it.
     */
    private fun login(username: String, password: String): RegisterLoginActivity {
        val activity = Robolectric.buildActivity(RegisterLoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle() // delivers the service connection
        activity.findViewById<EditText>(R.id.username)!!.setText(username)
        activity.findViewById<EditText>(R.id.password)!!.setText(password)
        activity.findViewById<Button>(R.id.button_primary)!!.performClick()
        return activity
    }

    /** The region picker that a successful login opens, as soon as it opens. */
    private fun pickerAfterLogin(): RegionPickerActivity {
        // leser with password zeitung is the server's default successful login.
        login("leser", "zeitung")
        var next: Intent? = null
        // nextStartedActivity removes each started intent from the queue, so the loop keeps
        // consuming intents until the picker's intent appears.
        waitFor("region picker") { next = shadowOf(app).nextStartedActivity; next?.component?.className == RegionPickerActivity::class.java.name }
        // The login must ask the picker to continue to the main screen, which the first test
        // checks.
        assertTrue(next!!.getBooleanExtra("should_start_next_activity", false))
        // The picker is built from the intent the login actually sent, so it receives the same
        // extras.
        return Robolectric.buildActivity(RegionPickerActivity::class.java, next).setup().get()
    }

    /**
     * The list's items as objects, for comparing against region names.
     */
    private fun rows(list: ListView) = (0 until list.count).map { list.getItemAtPosition(it) }

    /** The server's users from now on: leser with the given permissions and password. */
    private fun serverChangesLeser(permissions: List<String>, password: String = "zeitung") {
        // Starts from the default users file each time, so only leser's permissions and password
        // differ from the defaults.
        val users = JSONObject(File(ContentServer.defaultData(), "users.json").readText())
        users.getJSONObject("leser").put("permissions", JSONArray(permissions)).put("password", password)
        server.users = users
    }

    @Test
    fun loginScreenChecksFieldsShowsServerErrorAndOnSuccessOffersTheAllowedRegions() {
        loadConfig()
        // An empty password is refused before any request, so the message is there without
        // waiting.
        val empty = login("leser", "")
        assertEquals(app.getString(R.string.login_empty_field), empty.findViewById<TextView>(R.id.text)!!.text.toString())
        val wrong = login("leser", "falsch")
        // A wrong password reaches the server, whose error text is shown once the answer arrives.
        waitFor("error message") { wrong.findViewById<TextView>(R.id.text)!!.text.toString() == "invalid logindata" }
        val picker = pickerAfterLogin()
        val list = picker.findViewById<ListView>(R.id.list)!!
        // Only the regions that the default permissions allow appear, in the server's order.
        waitFor("regions of the permissions") { rows(list) == listOf("Ulm", "Neu-Ulm") }
        val database = DatabaseStandard.getInstance(app)!!
        // Permission keys may carry values, such as the remaining subscription days, and are
        // stored as they arrive.
        assertEquals(setOf("epaper_ulm", "epaper_neu_ulm", "remaining_subscription_days=14"), database.daoPermissions().getPermissionsPlain().map { it.permission_key }.toSet())
        // The merged access groups also hold a group that is not among the three stored permission
        // keys.
        assertTrue(UserConfigurationManager.getAllUserAccessGroups(app).contains("plus"))
        // Row 1 is Neu-Ulm, given the order checked above.
        shadowOf(list).performItemClick(1)
        assertEquals("Neu-Ulm", (UserConfigurationManager.getPropertySerializable(app, "user_selected_region") as RegionData).name)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(MainContentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachStartStoresTheServersPermissionsAndRegionsAndAWithdrawnRegionIsChangedWithNotice() {
        loadConfig()
        val picker = pickerAfterLogin()
        val list = picker.findViewById<ListView>(R.id.list)!!
        waitFor("regions") { list.count == 2 }
        shadowOf(list).performItemClick(1)
        val database = DatabaseStandard.getInstance(app)!!
        fun stored() = database.daoPermissions().getPermissionsPlain().map { it.permission_key }
        fun selectedRegion() = database.daoRegions().getRegionById(database.daoUser().getUserPlain()!!.selected_region!!)?.name
        try {
            // With only epaper_neu_ulm left, the refresh keeps one region, and the selected
            // Neu-Ulm is kept under its new id.
            serverChangesLeser(listOf("epaper_neu_ulm"))
            startFromLauncher()
            waitFor("refreshed permissions") { stored() == listOf("epaper_neu_ulm") }
            assertEquals(listOf("Neu-Ulm"), database.daoRegions().getRegions().map { it.name })
            assertEquals("Neu-Ulm", selectedRegion())
            // Now only Ulm is allowed, so the selected Neu-Ulm is withdrawn; the main screen's
            // check switches to Ulm and shows the notice.
            serverChangesLeser(listOf("epaper_ulm"))
            startFromLauncher()
            waitFor("notice") {
                ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text ==
                        "Ihre Region Neu-Ulm ist nicht mehr verfügbar. Sie lesen jetzt Ulm." }
            }
            assertEquals(listOf("epaper_ulm"), stored())
            // Both the database row and the preferences copy must name the new region.
            assertEquals("Ulm", selectedRegion())
            assertEquals("Ulm", (UserConfigurationManager.getPropertySerializable(app, "user_selected_region") as RegionData).name)
        } finally {
            server.users = null
        }
    }

    @Test
    fun failedPermissionsRequestKeepsWhatIsStored() {
        loadConfig()
        pickerAfterLogin()
        val database = DatabaseStandard.getInstance(app)!!
        // Three keys, as in the first test.
        waitFor("permissions") { database.daoPermissions().getPermissionsPlain().size == 3 }
        val answers = ArrayList<Boolean>()
        val observer = Observer<Boolean> { answers.add(it) }
        AccessorLiveDataBuyProduct.data.observeForever(observer)
        // observeForever delivers the value the LiveData already holds straight away, so the list
        // is cleared to keep only answers from this start.
        answers.clear()
        try {
            // The changed password makes the stored login fail at the server, so the refresh is
            // refused.
            serverChangesLeser(listOf("epaper_ulm"), "neu")
            startFromLauncher()
            // The refusal arrives as exactly one false purchase result.
            waitFor("refused request answered") { answers == listOf(false) }
        } finally {
            server.users = null
            AccessorLiveDataBuyProduct.data.removeObserver(observer)
        }
        // Both the permission table and the stored selected permissions still hold their three
        // entries.
        assertEquals(3, database.daoPermissions().getPermissionsPlain().size)
        assertEquals(3, (UserConfigurationManager.getPropertySerializable(app, "user_selected_permissions") as ArrayList<*>).size)
    }

    @Test
    fun logoutFromDrawerClearsUserDataAndShowsLogin() {
        // loadConfig returns a binder to the service, used here to log in and fetch permissions
        // without the login screen.
        val binder = loadConfig()
        binder.performLogin("leser", "zeitung")
        waitFor("login") { binder.hasValidLogin() }
        binder.fetchPermissions()
        val database = DatabaseStandard.getInstance(app)!!
        waitFor("permissions") { database.daoPermissions().getPermissionsPlain().isNotEmpty() }
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        val drawer = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.main_menu)!!
        main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)!!.openDrawer(drawer, false)
        // More than seven items means the navigation data has loaded. The logout entry comes last,
        // and RecyclerView only creates views for visible rows, so the list is scrolled to the end
        // before the entry is looked up.
        waitFor("navigation") { drawer.adapter!!.itemCount > 7 }
        drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
        waitFor("drawer") { (0 until drawer.childCount).any { (drawer.getChildAt(it) as? TextView)?.text == "Abmelden" } }
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { (it as? TextView)?.text == "Abmelden" }.performClick()
        // These checks run right after the click without waiting, so logout must take effect
        // synchronously.
        assertFalse(binder.hasValidLogin())
        assertTrue(database.daoPermissions().getPermissionsPlain().isEmpty())
        assertTrue(UserConfigurationManager.getAllUserAccessGroups(app).isEmpty())
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RegisterLoginActivity::class.java.name, next.component!!.className)
        // The login screen opens in login mode, and the main screen finishes.
        assertEquals("status_login", next.getStringExtra("activity_status"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun paywallListsVisibleActivePurchasesAndPurchaseAnswersUnpaid() {
        loadConfig()
        val paywall = Robolectric.buildActivity(InAppPurchaseActivity::class.java).setup().get()
        val list = paywall.findViewById<ListView>(R.id.list)!!
        // Only one purchase in the test data is both visible and active.
        assertEquals(1, list.count)
        assertTrue((list.getItemAtPosition(0) as String).startsWith("Monatsabo"))
        shadowOf(list).performItemClick(0)
        // The billing answer is unpaid, so no selected permissions are stored.
        waitFor("billing answer") { paywall.findViewById<TextView>(R.id.text)!!.text == app.getString(R.string.purchase_not_paid) }
        assertNull(UserConfigurationManager.getPropertySerializable(app, "user_selected_permissions"))
    }

    @Test
    fun subscriptionExpirationShowsTheDaysLeft() {
        // The days left are passed as the int extra "data" and formatted into the string resource.
        val intent = Intent(app, SubscriptionExpirationActivity::class.java).putExtra("data", 5)
        val activity = Robolectric.buildActivity(SubscriptionExpirationActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.subscription_days_left, 5), activity.findViewById<TextView>(R.id.text)!!.text.toString())
    }
}
