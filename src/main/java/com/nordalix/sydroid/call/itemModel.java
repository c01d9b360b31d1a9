/*
 * Pairs two parallel arrays, labels and icon resource ids, by index; getCount takes the shorter
 * length so every index below it is valid in both.
 */
package com.nordalix.sydroid.call;

public class itemModel {
    private String[] text;
    private int[] ID; //图标

    public String getText(int position) {
        return text[position];
    }

    public int getID(int position) {
        return ID[position];
    }

    public int getCount() {
        return Math.min(text.length, ID.length);
    }

    public itemModel(String[] text, int[] ID) {
        this.text = text;
        this.ID = ID;
    }

}
