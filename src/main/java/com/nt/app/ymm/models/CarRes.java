/*
 * Describes a vehicle listing, including the driver's name and phone, the car number and length,
 * route endpoints, and the deposit. Several getters replace a missing value. Some write the
 * default back into the field, while getTypeName, getUrl and getShareUrl return a default and
 * leave the field null.
 */
package com.nt.app.ymm.models;

import com.nt.app.uilib.utils.Utils;

import java.io.Serializable;

public class CarRes implements Serializable {
    private String isLocal;
    private String carAge;
    private String registDate;
    private String FreeDate;
    private String startLevel;
    private String CellPhone;
    private String CarNo;
    private String PDATE;
    private String CarLen;
    private String shareUrl;
    private String Name;
    private String Deposit;
    private String Auth;
    private String startName;
    private String endName;
    private String headImgUrl;
    private String typeName;
    private String url;
    private String recordId;

    public String getIsLocal() {
        return isLocal;
    }

    /**
     * carAge, CellPhone, CarNo and CarLen all store "" into the field on first null read, so later
     * reads and serialization see "".
     */
    public String getCarAge() {
        if (carAge == null) {
            carAge = "";
        }
        return carAge;
    }

    public String getRegistDate() {
        return registDate;
    }

    public String getAuth() {
        return Auth;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getStartName() {
        return startName;
    }

    public String getEndName() {
        return endName;
    }

    public String getTypeName() {
        if (typeName == null) {
            return "";
        }
        return typeName;
    }

    public String getCellPhone() {
        if (CellPhone == null) {
            CellPhone = "";
        }
        return CellPhone;
    }

    public String getCarNo() {
        if (CarNo == null) {
            CarNo = "";
        }
        return CarNo;
    }

    public String getStartLevel() {
        return startLevel;
    }

    public String getCarLen() {
        if (CarLen == null) {
            CarLen = "";
        }
        return CarLen;
    }

    /**
     * The raw value is not exposed directly; callers always get it after Utils.showDate.
     */
    public String getFreeDate() {
        return Utils.showDate(FreeDate);
    }

    public String getRecordId() {
        return recordId;
    }

    public String getName() {
        return Name;
    }

    /**
     * A missing deposit becomes "0" and is stored, so numeric parsing of the result does not meet
     * null.
     */
    public String getDeposit() {
        if (Deposit == null) {
            Deposit = "0";
        }
        return Deposit;
    }

    public String getPDATE() {
        return PDATE;
    }

    /**
     * When no url was supplied, a fixed login address is returned instead of null. It is not
     * stored.
     */
    public String getUrl() {
        if (url == null) {
            return "http://www.transport.example:8090/transport/to_login";
        }
        return url;
    }

    public String getShareUrl() {
        if (shareUrl == null) {
            return "";
        }
        return shareUrl;
    }
}
