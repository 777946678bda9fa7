package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Light bars through the decor view's system UI flags (API 26 to 29).
 */
public final class InsetsControllerApi26 extends CheckUtils {
    public final Window window;

    public InsetsControllerApi26(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBar(boolean light) {
        StringUtils.applyStatusBarLight(this.window, light);
    }

    @Override
    public void setLightNavigationBar(boolean light) {
        View decor = this.window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
