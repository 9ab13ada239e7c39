package com.nt.app.ymm.models;

/**
 * One entry of the vehicle brand list (carBrand/list); the keys are brandId and brandName.
 */
public class BrandType {
    private String brandId;
    private String brandName;

    public String getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }
}
