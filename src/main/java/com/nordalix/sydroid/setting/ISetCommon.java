/*
 * Callback that receives the string picked in a common choice dialog.
 */
package com.nordalix.sydroid.setting;

public interface ISetCommon {
    public void setStatus(String status);
}
