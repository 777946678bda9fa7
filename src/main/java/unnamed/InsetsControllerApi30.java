/*
 * Sets both light bar appearances through the window's WindowInsetsController instead of through
 * system UI flags.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Light bars through the window's insets controller (API 30 and up).
 */
public final class InsetsControllerApi30 extends CheckUtils {
    public final Window window;

    public InsetsControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBar(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The mask argument limits the change to this one flag. Light passes the flag to set it,
        // dark passes 0 to clear it, and the other appearance bits stay.
        this.window.getInsetsController().setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void setLightNavigationBar(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        this.window.getInsetsController().setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
