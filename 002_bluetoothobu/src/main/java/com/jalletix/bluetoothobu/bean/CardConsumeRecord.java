/*
 * Serializable holder for one user consumption record, the type that ObuBills.consumeRecord
 * returns. It has fourteen fields, all strings except recordLength. Values go in through setters
 * and come back through getters or toString. Nothing is validated or computed: an unset string
 * stays null and recordLength stays 0. There is no explicit serialVersionUID, so the JVM derives
 * one from the class shape, and adding, removing or retyping a field breaks reading copies
 * serialized before the change.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

//用户消费
public class CardConsumeRecord implements Serializable {

    private String applicationId; //应用ID
    /**
     * As an int it defaults to 0 rather than null, so a record whose length was never set cannot
     * be told apart from one whose length is really zero.
     */
    private int recordLength; //记录长度
    private String applicationLockFlag; //应用锁定标志
    private String tollRoadNetworkId; //路网id
    private String tollStationId; //入口站
    private String tollLaneId; //入口车道号
    /**
     * Kept as a String despite the name, so this class does no numeric parsing or time-zone
     * conversion; callers must handle the format themselves.
     */
    private String timeUnix; //入口时间
    private String vehicleModel; //入口车型
    private String passStatus; //通过状态
    /**
     * Stored and printed like every other field, with no interpretation here.
     */
    private String reserve1;
    private String staffNo; //员工编号
    private String mtcSequenceNo; //汇总流水号
    private String vehicleNumber; //车牌号
    private String reserve2;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public int getRecordLength() {
        return recordLength;
    }

    /**
     * No range check is made, so a negative value is stored exactly as given.
     */
    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    public String getApplicationLockFlag() {
        return applicationLockFlag;
    }

    public void setApplicationLockFlag(String applicationLockFlag) {
        this.applicationLockFlag = applicationLockFlag;
    }

    public String getTollRoadNetworkId() {
        return tollRoadNetworkId;
    }

    public void setTollRoadNetworkId(String tollRoadNetworkId) {
        this.tollRoadNetworkId = tollRoadNetworkId;
    }

    public String getTollStationId() {
        return tollStationId;
    }

    public void setTollStationId(String tollStationId) {
        this.tollStationId = tollStationId;
    }

    public String getTollLaneId() {
        return tollLaneId;
    }

    public void setTollLaneId(String tollLaneId) {
        this.tollLaneId = tollLaneId;
    }

    public String getTimeUnix() {
        return timeUnix;
    }

    public void setTimeUnix(String timeUnix) {
        this.timeUnix = timeUnix;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getPassStatus() {
        return passStatus;
    }

    public void setPassStatus(String passStatus) {
        this.passStatus = passStatus;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public String getMtcSequenceNo() {
        return mtcSequenceNo;
    }

    public void setMtcSequenceNo(String mtcSequenceNo) {
        this.mtcSequenceNo = mtcSequenceNo;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    @Override
    public String toString() {
        // Concatenates all fourteen fields in declaration order. A null field prints as "null", so
        // a partly filled record still formats without throwing.
        return "CardConsumeRecord [applicationId=" + applicationId + ", recordLength=" + recordLength
                + ", applicationLockFlag=" + applicationLockFlag + ", tollRoadNetworkId=" + tollRoadNetworkId
                + ", tollStationId=" + tollStationId + ", tollLaneId=" + tollLaneId + ", timeUnix=" + timeUnix
                + ", vehicleModel=" + vehicleModel + ", passStatus=" + passStatus + ", reserve1=" + reserve1
                + ", staffNo=" + staffNo + ", mtcSequenceNo=" + mtcSequenceNo + ", vehicleNumber=" + vehicleNumber
                + ", reserve2=" + reserve2 + "]";
    }

}
