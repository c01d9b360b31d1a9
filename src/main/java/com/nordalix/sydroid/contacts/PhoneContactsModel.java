package com.nordalix.sydroid.contacts;

/**
 * One device address book entry mirrored into the local database: its first number, its name and
 * the index letter of that name.
 */
public class PhoneContactsModel {
    private Long id;
    private String name;
    private String number;
    private String letter;
    private int state;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
