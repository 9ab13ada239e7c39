package com.nt.app.ymm.models;

/**
 * One entry of the vehicle type list (vehicleType/list); the keys are typeId and typeName.
 */
public class VehicleType {
    private String typeId;
    private String typeName;

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
