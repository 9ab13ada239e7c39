/*
 * Describes a cargo listing, including goods, size and weight, route, owner, company, dates, and
 * flags for the number of cars needed. Getters supply defaults for missing values. Width, Deposit,
 * CarLenReq, Weight, Occupied and Len store the default into the field, while need_car_type, Memo
 * and shareUrl only return it. getParam combines the flags and sizes into one summary line.
 */
package com.nt.app.ymm.models;

import android.text.TextUtils;

import com.nt.app.uilib.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsRes implements Serializable {
    private String need_car_type;
    private String ComName;
    private String price;
    private String ComAddr;
    private String Height;
    private String need3car;
    private String PDATE;
    private String registDate;
    private String startName;
    private String endName;
    private String Diameter;
    private String Width;
    private String loadDate;
    private String need2car;
    private String shareUrl;
    private String Memo;
    private String CarLenReq;
    private String headImgUrl;
    private String Occupied;
    private String Auth;
    private String goodsName;
    private String CellPhone;
    private String typeName;
    private String recordId;
    private String Len;
    private String Deposit;
    private String Weight;
    private String goodsId;
    private String ownerName;

    private String valuable;

    /**
     * Returns "" without storing, so getParam still sees the raw null field and leaves out the car
     * type.
     */
    public String getNeed_car_type() {
        if (need_car_type == null) {
            return "";
        }
        return need_car_type;
    }

    public String getPrice() {
        return price;
    }

    public String getHeight() {
        return Height;
    }

    public String getComName() {
        return ComName;
    }

    public String getComAddr() {
        return ComAddr;
    }

    public String getAuth() {
        return Auth;
    }

    /**
     * registDate and loadDate are exposed only after Utils.showDate.
     */
    public String getRegistDate() {
        return Utils.showDate(registDate);
    }

    public String getStartName() {
        return startName;
    }

    public String getEndName() {
        return endName;
    }

    public String getPDATE() {
        return PDATE;
    }

    public String getValuable() {
        return valuable;
    }

    public String getNeed2car() {
        return need2car;
    }

    public String getNeed3car() {
        return need3car;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getCellPhone() {
        return CellPhone;
    }

    public String getLoadDate() {
        return Utils.showDate(loadDate);
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getWidth() {
        if (Width == null) {
            Width = "";
        }
        return Width;
    }

    public String getDiameter() {
        return Diameter;
    }

    /**
     * Stores "0" on first null read, as CarRes does for its deposit.
     */
    public String getDeposit() {
        if (Deposit == null) {
            Deposit = "0";
        }
        return Deposit;
    }

    public String getCarLenReq() {
        if (CarLenReq == null) {
            CarLenReq = "";
        }
        return CarLenReq;
    }

    public String getWeight() {
        if (Weight == null) {
            Weight = "";
        }
        return Weight;
    }

    public String getOccupied() {
        if (Occupied == null) {
            Occupied = "";
        }
        return Occupied;
    }

    public String getLen() {
        if (Len == null) {
            Len = "";
        }
        return Len;
    }

    public String getMemo() {
        if (Memo == null) {
            return "";
        }
        return Memo;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Flags count only when they are exactly "1". Weight, length and width go through their
     * defaulting getters, while height and diameter are used raw. For example, valuable "1",
     * need2car "1", weight "5", len "10", width "2", height "3", diameter "1" and need_car_type
     * "X" give "货急价高 需2部车  重5吨 长10米 宽2米 高3米 直径1米 需X".
     */
    public String getParam() {
        String valuableTag = "";
        if ("1".equals(valuable)) {
            valuableTag += "货急价高 ";
        }
        String jiazhuangliang = "";
        if ("1".equals(need2car)) {
            jiazhuangliang += "需2部车 ";
        }
        if ("1".equals(need3car)) {
            jiazhuangliang += "需3部车 ";
        }
        // Adds one more space after non-empty car tags, which gives the double space before the
        // weight in the example above.
        String cars = !TextUtils.isEmpty(jiazhuangliang) ? jiazhuangliang + " " : jiazhuangliang;
        String carType = !TextUtils.isEmpty(need_car_type) ? String.format("需%s", need_car_type) : "";
        return String.format("%s%s重%s吨 长%s米 宽%s米 高%s米 直径%s米 %s",
                valuableTag, cars, getWeight(), getLen(), getWidth(), getHeight(), getDiameter(), carType);
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * Creates and stores an empty list on first call, so callers always get the same non-null list
     * they can add to.
     */
    public List<String> getImgList() {
        if (imgList == null) {
            imgList = new ArrayList<>();
        }
        return imgList;
    }

    private List<String> imgList;

    public String getShareUrl() {
        if (shareUrl == null) {
            return "";
        }
        return shareUrl;
    }
}
