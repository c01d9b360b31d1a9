// Stand-in for the doubango SIP/media engine (org.doubango.ngn.utils.NgnPredicate): no network or media.
package org.doubango.ngn.utils;

public interface NgnPredicate<T> {
    boolean apply(T t);
}
