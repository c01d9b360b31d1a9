// Stand-in for the doubango SIP/media engine (org.doubango.ngn.events.NgnRegistrationEventTypes): no network or media.
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK
}
