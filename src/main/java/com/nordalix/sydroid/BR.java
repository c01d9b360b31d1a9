/*
 * Holds only the _all binding id constant, set to zero.
 */
package com.nordalix.sydroid;

public class BR {
  public static final int _all = 0;
}
