package appublishingnewsv2.interred.de.datalibrary.database.standard

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The app's entry point URL; the LM3 update changes it, and it survives a database reset. */
@Entity(tableName = "general_config")
class EntityGeneralConfig {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    @ColumnInfo(name = "url_app_entry_point")
    var urlAppEntryPoint: String = ""
}
