package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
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

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestSupport() {

    private fun login(username: String, password: String): RegisterLoginActivity {
        val activity = Robolectric.buildActivity(RegisterLoginActivity::class.java).setup().get()
        waitFor("service bound") { true }
        activity.findViewById<EditText>(R.id.username)!!.setText(username)
        activity.findViewById<EditText>(R.id.password)!!.setText(password)
        activity.findViewById<Button>(R.id.button_primary)!!.performClick()
        return activity
    }

    @Test
    fun loginScreenChecksFieldsShowsServerErrorAndOnSuccessFetchesPermissionsAndOffersRegions() {
        loadConfig()
        val empty = login("leser", "")
        assertEquals(app.getString(R.string.login_empty_field), empty.findViewById<TextView>(R.id.text)!!.text.toString())
        val wrong = login("leser", "falsch")
        waitFor("error message") { wrong.findViewById<TextView>(R.id.text)!!.text.toString() == "invalid logindata" }
        login("leser", "zeitung")
        var next: Intent? = null
        waitFor("region picker") { next = shadowOf(app).nextStartedActivity; next?.component?.className == RegionPickerActivity::class.java.name }
        assertTrue(next!!.getBooleanExtra("should_start_next_activity", false))
        val database = DatabaseStandard.getInstance(app)!!
        waitFor("permissions") { database.daoPermissions().getPermissionsPlain().isNotEmpty() }
        assertEquals(setOf("epaper_ulm", "epaper_neu_ulm", "remaining_subscription_days=14"), database.daoPermissions().getPermissionsPlain().map { it.permission_key }.toSet())
        val picker = Robolectric.buildActivity(RegionPickerActivity::class.java, next).setup().get()
        val list = picker.findViewById<ListView>(R.id.list)!!
        assertEquals(listOf("Ulm", "Neu-Ulm"), (0 until list.count).map { list.getItemAtPosition(it) })
        shadowOf(list).performItemClick(1)
        assertEquals("Neu-Ulm", (UserConfigurationManager.getPropertySerializable(app, "user_selected_region") as RegionData).name)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(MainContentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun regionNoLongerAllowedIsChangedWithNotice() {
        loadConfig()
        val database = DatabaseStandard.getInstance(app)!!
        database.daoPermissions().insert(listOf(EntityPermission("epaper_neu_ulm", "login", null)))
        database.daoRegions().insert(listOf(EntityRegion(1, "Ulm", "http://127.0.0.1:18080", "", "epaper_ulm"),
                EntityRegion(2, "Neu-Ulm", "http://127.0.0.1:18080", "", "epaper_neu_ulm")))
        database.daoUser().insertUser(EntityUser(0, 1))
        Robolectric.buildActivity(MainContentActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Neu-Ulm"))
        assertEquals(2, database.daoUser().getUserPlain()!!.selected_region)
    }

    @Test
    fun logoutFromDrawerClearsUserDataAndShowsLogin() {
        val binder = loadConfig()
        binder.performLogin("leser", "zeitung")
        waitFor("login") { binder.hasValidLogin() }
        binder.fetchPermissions()
        val database = DatabaseStandard.getInstance(app)!!
        waitFor("permissions") { database.daoPermissions().getPermissionsPlain().isNotEmpty() }
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        val drawer = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.main_menu)!!
        main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)!!.openDrawer(drawer, false)
        waitFor("navigation") { drawer.adapter!!.itemCount > 7 }
        drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
        waitFor("drawer") { (0 until drawer.childCount).any { (drawer.getChildAt(it) as? TextView)?.text == "Abmelden" } }
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { (it as? TextView)?.text == "Abmelden" }.performClick()
        assertFalse(binder.hasValidLogin())
        assertTrue(database.daoPermissions().getPermissionsPlain().isEmpty())
        assertTrue(UserConfigurationManager.getAllUserAccessGroups(app).isEmpty())
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RegisterLoginActivity::class.java.name, next.component!!.className)
        assertEquals("status_login", next.getStringExtra("activity_status"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun paywallListsVisibleActivePurchasesAndPurchaseAnswersUnpaid() {
        loadConfig()
        val paywall = Robolectric.buildActivity(InAppPurchaseActivity::class.java).setup().get()
        val list = paywall.findViewById<ListView>(R.id.list)!!
        assertEquals(1, list.count)
        assertTrue((list.getItemAtPosition(0) as String).startsWith("Monatsabo"))
        shadowOf(list).performItemClick(0)
        waitFor("billing answer") { paywall.findViewById<TextView>(R.id.text)!!.text == app.getString(R.string.purchase_not_paid) }
        assertNull(UserConfigurationManager.getPropertySerializable(app, "user_selected_permissions"))
    }

    @Test
    fun subscriptionExpirationShowsTheDaysLeft() {
        val intent = Intent(app, SubscriptionExpirationActivity::class.java).putExtra("data", 5)
        val activity = Robolectric.buildActivity(SubscriptionExpirationActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.subscription_days_left, 5), activity.findViewById<TextView>(R.id.text)!!.text.toString())
    }
}
