/*
 * Holds one area choice split into three levels (level names and ids, plus a parallel set of
 * area1–area3 fields) and builds display strings from them. Each name method falls back in its own
 * way when levels are empty, and a non-empty search name set through setName overrides allName.
 * The check flag keeps selection state for the caller.
 */
package com.nt.app.ymm.models;

import android.text.TextUtils;

import java.io.Serializable;

public class AreaModel implements Serializable {
    /**
     * Set only through setName and read by getSearchName and allName, where a non-empty value
     * replaces the name built from the levels.
     */
    private String name;
    public String areaId;
    public String areaBId;
    public String areaCId;
    public String areaName;
    public String areaBName;
    public String areaCName;
    public String id;
    public String area1Id;
    public String area2Id;
    public String area3Id;
    public String area1;
    public String area2;
    private boolean check;
    public String area3;

    public String getSearchName() {
        return name;
    }

    public String getArea1Id() {
        return area1Id;
    }

    public String getArea2Id() {
        return area2Id;
    }

    public String getArea3Id() {
        return area3Id;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getName() {
        return areaName;
    }

    /**
     * Levels are joined with single spaces, and the third level is added only when the second is
     * non-empty. For example "A","B","C" gives "A B C", and "A","","C" gives "A".
     */
    public String getRealName() {
        String ret = "" + areaName;
        if (!TextUtils.isEmpty(areaBName)) {
            ret += " " + areaBName;
            if (!TextUtils.isEmpty(areaCName)) {
                ret += " " + areaCName;
            }
        }
        return ret;
    }

    /**
     * Returns the most specific non-empty level, checking the third level, then the second, then
     * the first. If all three are empty it returns the fixed label "全国".
     */
    public String areaCName() {
        if (TextUtils.isEmpty(areaCName)) {
            if (TextUtils.isEmpty(areaBName)) {
                if (TextUtils.isEmpty(areaName)) {
                    return "全国";
                } else {
                    return areaName;
                }
            } else {
                return areaBName;
            }
        } else {
            return areaCName;
        }
    }

    /**
     * Levels are joined with no separator, and null becomes empty. A third level equal to "不限" is
     * dropped, so "A","B","不限" gives "AB".
     */
    public String allName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return String.format("%s%s%s",
                areaName == null ? "" : areaName,
                areaBName == null ? "" : areaBName,
                areaCName == null || "不限".equals(areaCName) ? "" : areaCName
        );
    }

    public String twoName() {
        return String.format("%s%s",
                areaName == null ? "" : areaName,
                areaBName == null ? "" : areaBName
                );
    }

    /**
     * The three id accessors turn null into "" so callers can concatenate or compare without null
     * checks. The field itself is left unchanged.
     */
    public String id() {
        if (id == null) {
            return "";
        }
        return id;
    }

    public String areaBId() {
        if (areaBId == null) {
            return "";
        }
        return areaBId;
    }

    public String areaCId() {
        if (areaCId == null) {
            return "";
        }
        return areaCId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setArea1(String area1) {
        this.area1 = area1;
    }

    public void setArea2(String area2) {
        this.area2 = area2;
    }

    public void setArea3(String area3) {
        this.area3 = area3;
    }

    public String getArea1() {
        return area1;
    }

    public String getArea2() {
        return area2;
    }

    public String getArea3() {
        return area3;
    }

    public void setName(String name) {
        this.name = name;
    }
}
