/*
 * Holds a driver's or user's profile: name, head image, vehicle data, deposit, port area and an
 * integer user type. Unlike CarRes, the null defaults here are returned without being written
 * back, and most fields also have setters.
 */
package com.nt.app.ymm.models;

import java.io.Serializable;

public class DriverModel implements Serializable {
    private String typeName;
    private String registDate;
    private String comName;
    /**
     * A primitive int, so it reads 0 whenever no value was assigned.
     */
    private int userType;
    private String headImgUrl;
    private String name;
    private String carLen;
    /**
     * Backs getCarAge and setCarAge despite the field name.
     */
    private String arAge;
    private String Auth;
    private String carNo;
    private String deposit;
    private String portArea;

    public String getCarAge() {
        return arAge;
    }

    public void setCarAge(String arAge) {
        this.arAge = arAge;
    }

    public String getAuth() {
        return Auth;
    }

    public void setAuth(String auth) {
        Auth = auth;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getRegistDate() {
        return registDate;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    /**
     * Returns "" for a missing image URL but leaves the field null.
     */
    public String getHeadImgUrl() {
        if (headImgUrl == null) {
            return "";
        }
        return headImgUrl;
    }

    /**
     * Returns "0" for a missing deposit without storing it, so the field can still be null when
     * serialized.
     */
    public String getDeposit() {
        if (deposit == null) {
            return "0";
        }
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getCarLen() {
        return carLen;
    }

    public void setCarLen(String carLen) {
        this.carLen = carLen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getPortArea() {
        return portArea;
    }

    public int getUserType() {
        return userType;
    }

    public String getComName() {
        return comName;
    }
}
