package elnevo.interred.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel.MainActivityViewModel

/** Lists the regions the user's permissions allow; a pick selects it and, when asked, opens the main screen. */
class RegionPickerActivity : ListActivity() {
    private var regions: List<EntityRegion> = emptyList()
    private val viewModel by lazy { ViewModelProvider(this).get(MainActivityViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the permissions of a login are stored after the picker opens
        viewModel.permissions.observe(this, Observer { reload() })
    }

    override fun loadRows(): List<String> {
        headline.setText(R.string.region_picker_title)
        regions = viewModel.getAllowedRegions()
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
