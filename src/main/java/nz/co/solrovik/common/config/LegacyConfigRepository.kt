/*
 * Single-method sink that ConfigurationRepositoryImpl hands each successfully parsed Configuration
 * to.
 */
package nz.co.solrovik.common.config

import nz.co.solrovik.common.config.model.Configuration

interface LegacyConfigRepository {

    fun setConfig(configuration: Configuration)

}
