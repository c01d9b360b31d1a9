/*
 * Mutable pair of a drawable resource id and a display label; the profile menu and the status
 * dialog use it as one row, and the dialog passes both values back through ISetStatus.
 */
package com.nordalix.sydroid.setting;

public class ProfileItemModel {
   private int icon_id;
   private String tag_name;

    public ProfileItemModel(int icon_id, String tag_name) {
        this.icon_id = icon_id;
        this.tag_name = tag_name;
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

}
