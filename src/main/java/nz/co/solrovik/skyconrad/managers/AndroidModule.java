/*
 * Dagger module that hands out the Context given at construction wherever a Context is injected.
 */
package nz.co.solrovik.skyconrad.managers;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
public class AndroidModule {

    private Context context;

    public AndroidModule(Context context) {
        this.context = context;
    }

    @Provides
    public Context appContext() {
        return context;
    }

}
