// Stand-in for the doubango media engine's tinyWRAP binding (org.doubango.tinyWRAP.tmedia_qos_strength_t): no media.
package org.doubango.tinyWRAP;

public enum tmedia_qos_strength_t {
    tmedia_qos_strength_none,
    tmedia_qos_strength_optional,
    tmedia_qos_strength_mandatory
}
