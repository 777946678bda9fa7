/*
 * Inherits the window and the status bar handling from InsetsControllerLegacy, and adds the light
 * navigation bar flag on the decor view.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Light bars through the decor view's system UI flags (API 26 to 29): the legacy status bar flag,
 * and the light navigation bar that API 26 adds.
 */
public final class InsetsControllerApi26 extends InsetsControllerLegacy {
    public InsetsControllerApi26(Window window) {
        super(window);
    }

    @Override
    public void setLightNavigationBar(boolean light) {
        View decor = this.window.getDecorView();
        // The flags are read, one bit is changed and the result is written back, so the other
        // system UI flags already set stay as they were.
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
