/*
 * Builds content URIs for files under UpdateFileProvider's root. It checks that the authority
 * resolves to a provider, canonicalizes both paths, requires the file to lie under the root, and
 * encodes the relative path under ROOT_NAME.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** Content URIs for files that UpdateFileProvider serves, in the shape FileProvider gives them. */
public final class FileUris {
    private FileUris() {
    }

    /**
     * content://authority/updates/name for a file under the updates directory. Throws
     * IllegalArgumentException when no provider has that authority or the file lies outside the
     * directory it serves, so nothing else can be handed to another app.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        String root;
        String path;
        try {
            // The trailing separator stops a sibling directory whose name starts with the root's
            // name from passing the prefix test; canonical paths also resolve .. and symbolic
            // links before the test.
            root = UpdateFileProvider.rootDir(context).getCanonicalPath() + File.separator;
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        // Uri.encode keeps slashes, so with root /r/ and file /r/a b/x.apk the path becomes
        // /ROOT_NAME/a%20b/x.apk.
        String relative = path.substring(root.length());
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath("/" + UpdateFileProvider.ROOT_NAME + "/" + Uri.encode(relative, "/"))
                .build();
    }
}
