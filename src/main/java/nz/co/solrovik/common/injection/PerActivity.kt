package nz.co.solrovik.common.injection

import javax.inject.Scope

/**
 * PerActivity scope.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerActivity
