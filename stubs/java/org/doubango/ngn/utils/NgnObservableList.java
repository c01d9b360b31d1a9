// Stand-in for the doubango SIP/media engine (org.doubango.ngn.utils.NgnObservableList): no network or media.
package org.doubango.ngn.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A thread-safe list the engine's services fill; getList() is the live list.
 */
public class NgnObservableList<T> {
    private final List<T> mList = Collections.synchronizedList(new ArrayList<>());
    private final boolean mObservable;

    public NgnObservableList(boolean observable) {
        mObservable = observable;
    }

    public List<T> getList() {
        return mList;
    }
}
