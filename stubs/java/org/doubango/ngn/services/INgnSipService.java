// Stand-in for the doubango SIP/media engine (org.doubango.ngn.services.INgnSipService): no network or media.
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

/**
 * SIP registration. Outcomes arrive as NgnRegistrationEventArgs broadcasts
 * (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, extra NgnEventArgs.EXTRA_EMBEDDED).
 */
public interface INgnSipService {
    boolean register(Context context);

    boolean unRegister();

    boolean isRegistered();

    NgnSipStack getSipStack();
}
