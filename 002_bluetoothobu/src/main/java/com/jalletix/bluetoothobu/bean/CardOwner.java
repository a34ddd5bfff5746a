/*
 * Serializable owner record returned by ObuBills.ownerRecord. It holds five string fields that are
 * written through setters and read through getters or toString, with no validation. Any field
 * never set stays null.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

//用户信息
public class CardOwner implements Serializable {

    /**
     * The name says id, but per its own comment it holds an identity type rather than an
     * identifier; follow the value stored, not the name.
     */
    private String ownerId;//所有者身份类型
    private String staffId; //员工证件号码
    private String ownerName; //员工姓名
    private String ownerLicenseNumber; //驾驶证号
    private String ownerLicenseType; //准驾车型

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerLicenseNumber() {
        return ownerLicenseNumber;
    }

    public void setOwnerLicenseNumber(String ownerLicenseNumber) {
        this.ownerLicenseNumber = ownerLicenseNumber;
    }

    public String getOwnerLicenseType() {
        return ownerLicenseType;
    }

    public void setOwnerLicenseType(String ownerLicenseType) {
        this.ownerLicenseType = ownerLicenseType;
    }

    @Override
    public String toString() {
        // Joins all five fields in declaration order. Any unset field prints as "null".
        return "CardOwner [ownerId=" + ownerId + ", staffId=" + staffId + ", ownerName=" + ownerName
                + ", ownerLicenseNumber=" + ownerLicenseNumber + ", ownerLicenseType=" + ownerLicenseType + "]";
    }

}
