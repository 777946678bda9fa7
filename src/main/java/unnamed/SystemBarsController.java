/*
 * Applies a BarState's status and navigation bar settings to an activity window, through a
 * controller chosen by API level, and keeps the last state so refresh can reapply it. refresh
 * first resets the decor view's system UI visibility: to 0 when hidden is set, and to
 * visibilityFlags otherwise. It then calls applyState again, so the bar settings are restored
 * after that reset. The constructor installs a listener on the given holder that refers back to
 * this controller.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class SystemBarsController {

    public final Activity activity;
    public final Activity callbackHolder;
    public int visibilityFlags;
    public final StatusBarHolder statusBarHolder;
    public BarState state;
    public boolean hidden;

    public SystemBarsController(Activity activity, StatusBarHolder holder, Activity callbacks) {
        this.hidden = false;
        this.activity = activity;
        this.statusBarHolder = holder;
        holder.listener = new PreviewCallback(26, this);
        this.callbackHolder = callbacks;
        // Starts with a stable, fullscreen layout, so content extends behind the status bar.
        this.visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    public final void applyState(BarState state) {
        Window window = this.activity.getWindow();
        // Called for its side effect: it creates the decor view if needed before a controller
        // wraps the window.
        window.getDecorView();
        CheckUtils controller;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            controller = new InsetsControllerApi30(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            controller = new InsetsControllerApi26(window);
        } else {
            controller = new InsetsControllerLegacy(window);
        }

        // Below API 30 the window must draw bar backgrounds and not be translucent, or the bar
        // colors set below would not show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        int modeValue = state.statusBarAppearance;
        int mode;
        // Appearance 0 leaves the light-bar setting alone; otherwise a resolved mode 1 turns it
        // on, mode 0 turns it off, and any other mode changes nothing.
        if (modeValue != 0) {
            mode = Resolver.resolveMode(modeValue);
            if (mode != 0) {
                if (mode == 1) {
                    controller.setLightStatusBar(true);
                }
            } else {
                controller.setLightStatusBar(false);
            }
        }

        Integer color = state.statusBarColor;

        Boolean enforced;
        // Colors are skipped from API 35 on, and a null color leaves the current one.
        if (color != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(color.intValue());
        }

        enforced = state.statusBarContrast;
        if (enforced != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(enforced.booleanValue());
        }

        // Navigation bar appearance and color are only touched from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            modeValue = state.navigationBarAppearance;
            if (modeValue != 0) {
                mode = Resolver.resolveMode(modeValue);
                if (mode != 0) {
                    if (mode == 1) {
                        controller.setLightNavigationBar(true);
                    }
                } else {
                    controller.setLightNavigationBar(false);
                }
            }

            color = state.navigationBarColor;
            if (color != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setNavigationBarColor(color.intValue());
            }
        }

        color = state.navigationDividerColor;
        // The divider color applies only on API 28 through 34.
        if (color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setNavigationBarDividerColor(color.intValue());
        }

        enforced = state.navigationBarContrast;
        if (enforced != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(enforced.booleanValue());
        }

        // Stored only after it has been applied, so refresh reapplies the last state given here.
        this.state = state;
    }

    public final void refresh() {
        Activity activity = this.activity;
        if (this.hidden) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            StringUtils.applyStatusBarLight(activity.getWindow(), false);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(this.visibilityFlags);
        }

        BarState current = this.state;
        if (current != null) {
            this.applyState(current);
        }

    }

}
