/* Stand-in for Flutter's ActivityPluginBinding. */
package unnamed;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
