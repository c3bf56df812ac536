/*
 * Contract for loading a Configuration as a Single and observing configurations through an
 * Observable.
 */
package nz.co.solrovik.common.config

import io.reactivex.Observable
import io.reactivex.Single
import nz.co.solrovik.common.config.model.Configuration

interface ConfigurationRepository {

    fun initialise(): Single<Configuration>

    fun getConfiguration(): Observable<Configuration>

}
