/*
 * Holds the main screen's state, backed by the standard database and the stored preferences. The
 * permissions LiveData drives regionAutoChangeText: each change checks again that the selected
 * region is still among those the permissions allow. If it is not, the selection switches to the
 * first allowed region and a notice is set. Selecting a region writes both the user's database row
 * and the serialized RegionData in preferences, and logout clears both along with the permissions
 * and login state.
 */
package elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

/** State of the main screen: the selected navigation item, the user's permissions and region, and logout. */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {
    var selectedItem: MainNavigationItem? = null
    /**
     * The !! makes construction fail when the database is unavailable.
     */
    private val database = DatabaseStandard.getInstance(application)!!
    /** The stored permissions, as a login or a refresh changes them. */
    val permissions: LiveData<List<EntityPermission>> = database.daoPermissions().getPermissions()
    /** While the notice is observed, each change of the permissions checks the selected region again. */
    val regionAutoChangeText = MediatorLiveData<String>().apply {
        // Starts empty; an empty string means there is no notice to show, and
        // resetRegionAutoChangeText returns to that state.
        value = ""
        addSource(permissions) { checkSelectedRegion() }
    }

    fun resetRegionAutoChangeText() {
        regionAutoChangeText.value = ""
    }

    fun getUserPermissions(): List<EntityPermission>? = database.daoPermissions().getPermissionsPlain()

    /**
     * False both when there are no permissions and when the DAO returns null.
     */
    fun checkUserPermissions(): Boolean = getUserPermissions()?.isNotEmpty() == true

    fun getUserSelectedRegion(): EntityRegion? =
            database.daoUser().getUserPlain()?.selected_region?.let { database.daoRegions().getRegionById(it) }

    /** The regions the user's permissions allow. */
    fun getAllowedRegions(): List<EntityRegion> {
        val keys = getUserPermissions()?.map { it.permission_key } ?: emptyList()
        // A region is allowed when any permission key equals one entry of its comma-separated
        // list: a region stored as "a,b" is allowed by key "b" but not by key "ab".
        return database.daoRegions().getRegions().filter { region -> keys.any { region.permissions.split(',').contains(it) } }
    }

    /** Changes a selected region that the permissions no longer allow to the first allowed one, with a notice. */
    private fun checkSelectedRegion() {
        // Nothing happens when no RegionData is stored.
        val selected = UserConfigurationManager.getPropertySerializable(getApplication(), "user_selected_region") as? RegionData ?: return
        val allowed = getAllowedRegions()
        // When no region is allowed, the selection stays; it changes only when there are allowed
        // regions and none of them has the selected name.
        if (allowed.isNotEmpty() && allowed.none { it.name == selected.name }) {
            selectRegion(getApplication(), allowed[0])
            // Setting value directly needs the main thread, which is where MediatorLiveData calls
            // its source callbacks.
            regionAutoChangeText.value = "Ihre Region ${selected.name} ist nicht mehr verfügbar. Sie lesen jetzt ${allowed[0].name}."
        }
    }

    fun logout() {
        // Database rows are removed on the calling thread before the preferences are changed; the
        // stored username is kept.
        database.daoPermissions().deleteAll()
        database.daoRegions().deleteAll()
        database.daoUser().deleteAll()
        val context = getApplication<Application>()
        UserConfigurationManager.setValidLogin(context, false)
        UserConfigurationManager.setPasswordHash(context, null)
        UserConfigurationManager.setPropertySerializable(context, "user_selected_region", null)
        UserConfigurationManager.setPropertySerializable(context, "all_regions", null)
    }

    /** The drawer's items: the active navigation entries that are not the tabbar. */
    fun filterDataByDisplayConditions(responseObject: ResponseObject): ArrayList<MainNavigationItem> {
        val items = ArrayList<MainNavigationItem>()
        // A missing data object or child list gives an empty result, and children without meta are
        // skipped.
        for (child in responseObject.dataObject?.children ?: arrayListOf()) {
            val meta = child.meta
            if (meta != null && meta.isActive && meta.type != "tabbar") {
                items.add(MainNavigationItem.fromDataObject(child))
            }
        }
        return items
    }

    companion object {
        fun selectRegion(context: Application, region: EntityRegion) {
            // Writes the database row and the preferences copy together, so getUserSelectedRegion
            // and UserConfigurationManager.getTarget name the same region.
            DatabaseStandard.getInstance(context)!!.daoUser().insertUser(EntityUser(0, region.id))
            UserConfigurationManager.setPropertySerializable(context, "user_selected_region",
                    RegionData(region.name, region.currSchemeAndHost, region.searchUrl))
        }
    }
}
