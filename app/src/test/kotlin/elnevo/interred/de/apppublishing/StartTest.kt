package elnevo.interred.de.apppublishing

import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    private fun count(uri: android.net.Uri): Int = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun launcherLoadsConfigAndOpensMainScreen() {
        joinContentService()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: android.content.Intent? = null
        waitFor("main screen") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(MainContentActivity::class.java.name, next!!.component!!.className)
        assertEquals(1, count(ConfigContract.CONFIG_URI))
        assertEquals(2, count(ConfigContract.AccessGroupsEntry.CONTENT_URI))
        assertEquals("web", DatabaseStandard.getInstance(app)!!.daoHtAccessTable().getHtAccessByBaseUrl("127.0.0.1")!!.username)
    }
}
