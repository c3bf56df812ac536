/*
 * Contract through which a loaded EPGData or a load failure reaches the view.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid

import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData

interface EpgView {
    fun onSuccess(epgData: EPGData)
    fun onError(throwable: Throwable)
}
