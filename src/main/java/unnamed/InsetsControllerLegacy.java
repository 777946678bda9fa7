/*
 * Keeps the window and sets the light status bar through StringUtils.applyStatusBarLight, while
 * the navigation bar call does nothing.
 */
package unnamed;

import android.view.Window;

/**
 * Light bars before API 26: the status bar flag only, as there is no light navigation bar yet.
 */
public class InsetsControllerLegacy extends CheckUtils {
    /**
     * InsetsControllerApi26 reads this field to reach the decor view.
     */
    public final Window window;

    public InsetsControllerLegacy(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBar(boolean light) {
        StringUtils.applyStatusBarLight(this.window, light);
    }

    @Override
    public void setLightNavigationBar(boolean light) {
        // Nothing to set before API 26.
    }
}
