package unnamed;

import android.app.Activity;

/**
 * An activity that SystemBarsController works on and reports back to.
 */
public class ActivityCallbacks extends Activity {
}
