package com.nordalix.sydroid;

/**
 * One cell of a menu grid (the tab bar, the chat "more" panel): icon, name and whether it is the
 * checked one.
 */
public class TabMenuModel {
    private int menuIcon;
    private String menuName;
    private boolean checked;

    public TabMenuModel(int menuIcon, String menuName) {
        this.menuIcon = menuIcon;
        this.menuName = menuName;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public String getMenuName() {
        return menuName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked() {
        checked = true;
    }

    public void cleanChecked() {
        checked = false;
    }
}
