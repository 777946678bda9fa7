/* Stand-in for the Flutter engine's activity binding: the activity and its result listeners. */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

/**
 * Unlike the engine's binding, this one has no methods to add or remove result listeners; callers
 * fill the set directly.
 */
public final class ActivityBindingImpl implements ActivityPluginBinding {
    public final Object activity;
    public final HashSet<ActivityResultListener> activityResultListeners = new HashSet<>();

    public ActivityBindingImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return (Activity) activity;
    }

    /** True when a listener took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
