/*
 * Holds one row of a letter-grouped contact list: the wrapped ContactsModel, its index letter, an
 * int check flag and a show flag. It is a plain holder with getters and setters, and setShowTrue
 * is a shortcut for setShow(true).
 */
package com.nordalix.sydroid.contacts;

public class LetterContactsModel {
    private ContactsModel contactsModel;
    private String letter;
    private int isChecked;
    private boolean isShow;

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setShowTrue(){
        isShow = true;
    }

    public ContactsModel getContactsModel() {
        return contactsModel;
    }

    public void setContactsModel(ContactsModel contactsModel) {
        this.contactsModel = contactsModel;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }
}
