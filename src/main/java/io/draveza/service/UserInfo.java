package io.draveza.service;

/**
 * What the app tells about its user: age (-1 unknown) and gender (1 or 2, -1 unknown).
 */
public class UserInfo {
    private int age = -1;
    private int gender = -1;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
