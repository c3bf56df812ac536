package nz.co.solrovik.common.injection

import javax.inject.Qualifier

/**
 * Context used in the scope of an activity lifecycle
 */

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityContext
