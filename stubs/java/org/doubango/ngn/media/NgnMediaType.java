// Stand-in for the doubango SIP/media engine (org.doubango.ngn.media.NgnMediaType): no network or media.
package org.doubango.ngn.media;

/**
 * Media of a session: voice (Audio), voice with video (AudioVideo), video only, and the MSRP
 * kinds (Chat, FileTransfer).
 */
public enum NgnMediaType {
    Audio,
    Video,
    AudioVideo,
    Chat,
    FileTransfer;

    public static boolean isChat(NgnMediaType type) {
        return type == Chat;
    }

    public static boolean isFileTransfer(NgnMediaType type) {
        return type == FileTransfer;
    }
}
