package nz.co.solrovik.skyconrad.utils

import com.appdynamics.eumagent.runtime.Instrumentation
import timber.log.Timber

/**
 * Object to extract all Appdynamics exception logging management
 */
object LogUtils {


    /**
     * Log an exception to Timber and Appdynamics
     */
    @JvmStatic
    fun logException(throwable: Throwable) {
        Timber.d(throwable)
        // Severity 2 here, against 0 in logInfo, is the only difference between the two methods.
        Instrumentation.reportError(throwable, 2)
    }

    /**
     * Log an exception as info to Timber and Appdynamics
     */
    @JvmStatic
    fun logInfo(throwable: Throwable) {
        Timber.d(throwable)
        Instrumentation.reportError(throwable, 0)
    }

    /**
     * Leave Crumbs in Appdynamics
     */
    @JvmStatic
    fun leaveBreadcrumb(breadcrumb: String) {
        Instrumentation.leaveBreadcrumb(breadcrumb)
    }
}
