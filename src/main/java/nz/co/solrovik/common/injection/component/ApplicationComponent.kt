/*
 * Singleton Dagger root component built from ApplicationModule and CommonModule; it adds the
 * application context and the Application to CommonComponent's provisions for dependent components
 * such as ActivityComponent.
 */
package nz.co.solrovik.common.injection.component

import android.app.Application
import android.content.Context
import dagger.Component
import javax.inject.Singleton
import nz.co.solrovik.common.injection.ApplicationContext
import nz.co.solrovik.common.injection.module.ApplicationModule
import nz.co.solrovik.common.injection.module.CommonModule

@Singleton
@Component(modules = [ApplicationModule::class,  CommonModule::class])
interface ApplicationComponent: CommonComponent {

    @ApplicationContext
    fun context() : Context

    fun application(): Application
}
