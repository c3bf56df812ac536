/*
 * Activity-scoped Dagger component that draws bindings from ApplicationComponent and
 * PromoActivityModule and injects them into PromoActivity.
 */
package nz.co.solrovik.common.injection.component

import dagger.Component
import nz.co.solrovik.common.injection.PerActivity
import nz.co.solrovik.skyconrad.features.start.injection.PromoActivityModule
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity

@PerActivity
@Component(dependencies = [ApplicationComponent::class], modules = [PromoActivityModule::class])
interface ActivityComponent {
    fun inject(activity: PromoActivity)
}
