package com.nt.app.ymm.models;

/**
 * One entry of the cargo type list (cargoType/list); the keys are typeId and typeName.
 */
public class GoodsType {
    private String typeId;
    private String typeName;

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
