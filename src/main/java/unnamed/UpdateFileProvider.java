/*
 * Serves files under files/updates as read-only content URIs. fileFor maps a URI's path below the
 * updates root to a canonical file and rejects anything that escapes the root. openFile returns a
 * read-only descriptor, query and getType describe the file, and every write operation throws.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Read-only provider (authority: package name + ".oneupdate.fileprovider") that lets the package
 * installer open a verified update APK from the app's private updates directory. It stands where
 * androidx FileProvider would, which ships only as an AAR.
 */
public final class UpdateFileProvider extends ContentProvider {
    static final String ROOT_NAME = "updates";

    static File rootDir(Context context) {
        return new File(context.getFilesDir(), ROOT_NAME);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true tells Android the provider loaded.
        return true;
    }

    /** The file a URI from FileUris names; anything outside the updates directory is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The first segment must be the root name and at least one more segment must follow, so a
        // URI naming only the root is refused.
        if (segments.size() < 2 || !ROOT_NAME.equals(segments.get(0))) {
            throw new FileNotFoundException("Unknown path: " + uri);
        }
        File root = rootDir(getContext());
        // The remaining segments are joined back into a relative path; they may still contain ..,
        // which the canonical check below catches.
        File file = new File(root, String.join(File.separator, segments.subList(1, segments.size())));
        try {
            // Comparing canonical paths resolves .. and symbolic links. The added separator stops
            // a sibling directory such as updates2 from passing the prefix test.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Outside the updates directory: " + uri);
            }
            return file.getCanonicalFile();
        } catch (IOException e) {
            // Canonicalisation errors are reported as a missing file, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw", is refused.
        if (!"r".equals(mode)) {
            throw new SecurityException("Solo lectura");
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Name and size, which the installer asks for before it reads the file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // An unknown or outside path yields no cursor rather than an exception.
            return null;
        }
        // Without a projection, both the name and the size columns are returned.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        // Requested columns other than name and size are left null.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only a last segment ending in .apk gets the package-archive type; a URI with no path
        // segment gets the generic type.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".apk")
                ? "application/vnd.android.package-archive"
                : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Solo lectura");
    }
}
