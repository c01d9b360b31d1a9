// Stand-in for the doubango SIP/media engine (org.doubango.ngn.events.NgnInviteEventArgs): no network or media.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.doubango.ngn.media.NgnMediaType;

/**
 * A call (invite) event of one session, broadcast with action ACTION_INVITE_EVENT.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.ACTION_INVITE_EVENT";

    private final long mSessionId;
    private final NgnInviteEventTypes mType;
    private final NgnMediaType mMediaType;
    private final String mPhrase;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType, String phrase) {
        mSessionId = sessionId;
        mType = type;
        mMediaType = mediaType;
        mPhrase = phrase;
    }

    private NgnInviteEventArgs(Parcel in) {
        mSessionId = in.readLong();
        mType = NgnInviteEventTypes.valueOf(in.readString());
        mMediaType = NgnMediaType.valueOf(in.readString());
        mPhrase = in.readString();
    }

    public long getSessionId() {
        return mSessionId;
    }

    public NgnInviteEventTypes getEventType() {
        return mType;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public String getPhrase() {
        return mPhrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSessionId);
        dest.writeString(mType.name());
        dest.writeString(mMediaType.name());
        dest.writeString(mPhrase);
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        @Override
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        @Override
        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
