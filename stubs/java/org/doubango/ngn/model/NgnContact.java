// Stand-in for the doubango SIP/media engine (org.doubango.ngn.model.NgnContact): no network or media.
package org.doubango.ngn.model;

/**
 * An address-book contact of the engine; the app only uses it as the element type of its contact
 * list.
 */
public class NgnContact {
}
