/*
 * Empty class with no members; it declares nothing and does nothing.
 */
package com.nordalix.sydroid;

public class DataBindingTriggerClass {
}
