/*
 * Dagger module that hands the single Application it is constructed with to the graph, both as
 * Application and as a Context qualified with @ApplicationContext.
 */
package nz.co.solrovik.common.injection.module

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides
import nz.co.solrovik.common.injection.ApplicationContext

@Module
class ApplicationModule(private val application: Application) {
    @Provides
    fun provideApplication(): Application {
        return application
    }

    @Provides
    @ApplicationContext
    fun provideApplicationContext(): Context {
        return application
    }
}
