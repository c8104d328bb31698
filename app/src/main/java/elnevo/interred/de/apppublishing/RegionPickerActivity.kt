package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel.MainActivityViewModel

/** Lists the regions the user's permissions allow; a pick selects it and, when asked, opens the main screen. */
class RegionPickerActivity : ListActivity() {
    private var regions: List<EntityRegion> = emptyList()

    override fun loadRows(): List<String> {
        headline.setText(R.string.region_picker_title)
        regions = ViewModelProvider(this).get(MainActivityViewModel::class.java).getAllowedRegions()
        return regions.map { it.name }
    }

    override fun onRowClicked(position: Int) {
        MainActivityViewModel.selectRegion(application, regions[position])
        setResult(Activity.RESULT_OK)
        if (intent.getBooleanExtra("should_start_next_activity", false)) {
            startActivity(Intent(this, MainContentActivity::class.java))
        }
        finish()
    }
}
