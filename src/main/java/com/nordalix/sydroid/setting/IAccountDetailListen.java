/*
 * Callback an account list uses to report which row's detail icon was tapped.
 */
package com.nordalix.sydroid.setting;

public interface IAccountDetailListen {
    public void setOnDetailClick(int postion);
}
