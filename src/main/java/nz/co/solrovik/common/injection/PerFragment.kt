package nz.co.solrovik.common.injection

import javax.inject.Scope

/**
 * Injection scope of Fragment
 */

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerFragment
