/*
 * Read-only holder for a contact's name and phone and two area strings.
 */
package com.nt.app.ymm.models;

public class LeaderModel {
    private String ContactPhone;
    private String area;
    private String area1;
    private String ContactMan;

    public String getContactPhone() {
        return ContactPhone;
    }

    public String getArea() {
        return area;
    }

    public String getArea1() {
        return area1;
    }

    public String getContactMan() {
        return ContactMan;
    }
}
