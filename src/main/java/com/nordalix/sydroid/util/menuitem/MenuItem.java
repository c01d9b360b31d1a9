package com.nordalix.sydroid.util.menuitem;

/**
 * One row of a DropMenu. The key is what the click handler reads back to know which row was
 * chosen.
 */
public class MenuItem {
    private String itemKey;
    private String itemTitle;
    private int itemIcon;
    /**
     * Checked rows show their title highlighted.
     */
    private boolean checked;
    /**
     * Disabled rows are greyed out and ignore taps.
     */
    private boolean disabled;
    /**
     * The menu stays open after this row is tapped, so several such rows (the speak / listen
     * switches) can be used in one go.
     */
    private boolean keepShow;

    public MenuItem(String itemKey, String itemTitle, int itemIcon, boolean checked, boolean disabled, boolean keepShow) {
        this.itemKey = itemKey;
        this.itemTitle = itemTitle;
        this.itemIcon = itemIcon;
        this.checked = checked;
        this.disabled = disabled;
        this.keepShow = keepShow;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isKeepShow() {
        return keepShow;
    }
}
