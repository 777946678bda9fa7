/*
 * Stand-in for androidx.versionedparcelable.ParcelImpl (AAR only): a parcelable that carries the
 * bytes it was read with and writes them back unchanged.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelImpl implements Parcelable {
    public final byte[] data;

    public ParcelImpl(Parcel in) {
        // Keeps the raw bytes, whereas the AndroidX class reads a VersionedParcelable from the
        // parcel.
        this.data = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.data);
    }
}
