package com.zalrebex.zangi.core.model.contact;

/**
 * A user's public profile: number, names, avatar image reference and sync state.
 */
public class Profile {

    private String number;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile() {
    }

    public Profile(String number, String firstName, String lastName) {
        this.number = number;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** The avatar image reference; null or empty when the profile has no picture. */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /** The sync state of the profile (the home screen refreshes states 1, 2 and 5). */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
