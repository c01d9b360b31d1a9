/*
 * Callback contract that reports the position of a long-pressed item.
 */
package com.nordalix.sydroid.message;

public interface ILongItemListener {
    void onLongItemListener(int position);
}
