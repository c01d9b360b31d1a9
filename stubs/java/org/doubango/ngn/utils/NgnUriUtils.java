// Stand-in for the doubango SIP/media engine (org.doubango.ngn.utils.NgnUriUtils): no network or media.
package org.doubango.ngn.utils;

import org.doubango.ngn.NgnEngine;

public class NgnUriUtils {
    private static final String SCHEME = "sip:";

    /**
     * "sip:<number>@<realm>" with the configured realm; a value that is already a SIP URI is
     * returned as it is.
     */
    public static String makeValidSipUri(String number) {
        if (NgnStringUtils.isNullOrEmpty(number) || number.startsWith(SCHEME)) {
            return number;
        }
        String realm = NgnEngine.getInstance().getConfigurationService()
                .getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
        if (NgnStringUtils.isNullOrEmpty(realm)) {
            realm = NgnEngine.getInstance().getConfigurationService()
                    .getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_HOST);
        }
        return SCHEME + number + "@" + realm;
    }

    /**
     * The user part of a SIP URI ("sip:1001@host" -> "1001"); a plain number is returned as it is.
     */
    public static String getUserName(String uri) {
        if (NgnStringUtils.isNullOrEmpty(uri)) {
            return uri;
        }
        String user = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        final int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }
}
