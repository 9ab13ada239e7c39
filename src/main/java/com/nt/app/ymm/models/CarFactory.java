/*
 * Holds a factory's contact details and its list of vehicles, each a nested CarItem. getCarListStr
 * derives a list of the vehicles' image URLs from carList and caches it on first use.
 */
package com.nt.app.ymm.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarFactory implements Serializable {
    private String contactMan;
    private String contactPhone;
    private String area;
    private String factoryId;
    private String editMan;
    private String factoryName;
    private List<CarItem> carList;

    /**
     * Built on the first call by copying each item's image URL in list order, and later calls
     * return that same list. Changes to carList after that call do not show up in the result.
     * carList must be non-null on the first call, or the loop fails.
     */
    public List<String> getCarListStr() {
        if (carListStr == null) {
            carListStr = new ArrayList<>();
            for (CarItem carItem : carList) {
                carListStr.add(carItem.getImgUrl());
            }
        }
        return carListStr;
    }

    /**
     * Null until getCarListStr first runs. Because it is not transient, a built cache is
     * serialized with the object.
     */
    private List<String> carListStr;

    public String getContactMan() {
        return contactMan;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getArea() {
        return area;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public String getEditMan() {
        return editMan;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public List<CarItem> getCarList() {
        return carList;
    }

    /**
     * One vehicle of the factory. All fields are read-only strings, and the image URL is what
     * getCarListStr collects.
     */
    public static class CarItem implements Serializable {
        private String imgUrl;
        private String brandName;
        private String carLoad;
        private String mYear;
        private String carNo;
        private String typeName;
        private String factoryName;
        private String carLen;
        private String editDate;
        private String carId;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getCarLoad() {
            return carLoad;
        }

        public String getmYear() {
            return mYear;
        }

        public String getCarNo() {
            return carNo;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getFactoryName() {
            return factoryName;
        }

        public String getCarLen() {
            return carLen;
        }

        public String getEditDate() {
            return editDate;
        }

        public String getCarId() {
            return carId;
        }
    }
}
