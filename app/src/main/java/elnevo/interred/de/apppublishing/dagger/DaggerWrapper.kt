/*
 * Builds the Dagger component that injects ContentService with the DatabaseStandard instance, and
 * keeps that one component in a process-wide object.
 */
package elnevo.interred.de.apppublishing.dagger

import android.app.Application
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import dagger.Component
import dagger.Module
import dagger.Provides
import elnevo.interred.de.apppublishing.ContentService

@Module
class DatabaseModule(private val application: Application) {
    @Provides
    fun provideDatabase(): DatabaseStandard = DatabaseStandard.getInstance(application)!!
}

@Component(modules = [DatabaseModule::class])
interface AppComponent {
    fun inject(service: ContentService)
}

/** Builds the app's Dagger component once and hands it out. */
object DaggerWrapper {
    private var component: AppComponent? = null

    fun getComponent(application: Application): AppComponent? {
        // Only the first call builds the component; later calls return it and ignore their
        // application argument.
        if (component == null) {
            component = DaggerAppComponent.builder().databaseModule(DatabaseModule(application)).build()
        }
        return component
    }
}
