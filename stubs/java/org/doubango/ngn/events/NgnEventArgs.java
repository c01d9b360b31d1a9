// Stand-in for the doubango SIP/media engine (org.doubango.ngn.events.NgnEventArgs): no network or media.
package org.doubango.ngn.events;

import android.os.Parcelable;

/**
 * Base of the engine's event arguments; each event travels as the EXTRA_EMBEDDED extra of the
 * event's broadcast.
 */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";

    @Override
    public int describeContents() {
        return 0;
    }
}
