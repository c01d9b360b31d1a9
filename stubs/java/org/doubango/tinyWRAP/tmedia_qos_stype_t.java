// Stand-in for the doubango media engine's tinyWRAP binding (org.doubango.tinyWRAP.tmedia_qos_stype_t): no media.
package org.doubango.tinyWRAP;

public enum tmedia_qos_stype_t {
    tmedia_qos_stype_none,
    tmedia_qos_stype_segmented,
    tmedia_qos_stype_e2e
}
