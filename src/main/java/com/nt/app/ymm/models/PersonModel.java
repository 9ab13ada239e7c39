/*
 * A plain holder of the account fields. Only the auth value, phone, deposit, head image, car load
 * and length, and service phone have setters; id, type and name have only getters, so they come
 * only from filling or deserializing.
 */
package com.nt.app.ymm.models;

import java.io.Serializable;

/**
 * The logged-in account, filled from the login and getUserInfo replies and kept serialized by
 * MyApp. A new instance has no id, which means nobody is logged in.
 */
public class PersonModel implements Serializable {
    /**
     * A fixed serialVersionUID lets a saved instance still load after compatible field changes;
     * changing it makes earlier saved instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String name;
    private String Auth;
    private String cellPhone;
    private String deposit;
    private String headImgPath;
    private String carLoad;
    private String carLen;
    private String servicePhone;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAuth() {
        return Auth;
    }

    public void setAuth(String auth) {
        Auth = auth;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getHeadImgPath() {
        return headImgPath;
    }

    public void setHeadImgPath(String headImgPath) {
        this.headImgPath = headImgPath;
    }

    public String getCarLoad() {
        return carLoad;
    }

    public void setCarLoad(String carLoad) {
        this.carLoad = carLoad;
    }

    public String getCarLen() {
        return carLen;
    }

    public void setCarLen(String carLen) {
        this.carLen = carLen;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }
}
