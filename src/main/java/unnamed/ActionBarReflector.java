/*
 * Finds the action bar's home view for a showcase target, first by the platform home id and then
 * by an "abs__home" id looked up in the app's own resources. The home view's grandparent is
 * treated as the action bar view, and getHomeButton throws a RuntimeException when neither id
 * finds a view.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

import com.github.amlcurran.showcaseview.targets.Reflector;

class ActionBarReflector implements Reflector {

    private Activity activity;

    public ActionBarReflector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ViewParent getActionBarView() {
        return getHomeButton().getParent().getParent();
    }

    @Override
    public View getHomeButton() {
        int homeId = android.R.id.home;
        View home = this.activity.findViewById(homeId);
        if (home != null) {
            return home;
        }
        int abs__homeId = this.activity.getResources().getIdentifier("abs__home", "id", this.activity.getPackageName());
        View abs__homeImageView = this.activity.findViewById(abs__homeId);
        if (abs__homeImageView == null) {
            throw new RuntimeException("insertShowcaseViewWithType cannot be used when the theme has no ActionBar");
        }
        return abs__homeImageView;
    }
}
