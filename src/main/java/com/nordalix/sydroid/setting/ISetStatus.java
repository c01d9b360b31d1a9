/*
 * Callback taking a row position and a status string for that row.
 */
package com.nordalix.sydroid.setting;

public interface ISetStatus {
    public void setStatus(int position, String status);
}
