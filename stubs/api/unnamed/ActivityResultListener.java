/* Stand-in for Flutter's ActivityResultListener. */
package unnamed;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
