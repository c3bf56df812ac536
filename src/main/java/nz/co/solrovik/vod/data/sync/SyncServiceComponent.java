/*
 * Dagger component that builds objects from SyncModule and injects them into a SyncService.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.Component;

import javax.inject.Singleton;

import unnamed.SyncModule;

@Singleton
@Component(modules = SyncModule.class)
public interface SyncServiceComponent {
    void inject(SyncService syncService);
}
