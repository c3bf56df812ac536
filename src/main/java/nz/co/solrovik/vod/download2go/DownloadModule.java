/*
 * Dagger module that builds a new DownloadSyncManager from an injected Context on every request,
 * and pulls in AndroidModule's bindings.
 */
package nz.co.solrovik.vod.download2go;

import android.content.Context;

import dagger.Provides;

import nz.co.solrovik.skyconrad.managers.AndroidModule;

@dagger.Module(includes = AndroidModule.class)
public class DownloadModule {
    @Provides public DownloadSyncManager provideDownloadSyncManager(Context context) {
        return new DownloadSyncManager(context);
    }
}
