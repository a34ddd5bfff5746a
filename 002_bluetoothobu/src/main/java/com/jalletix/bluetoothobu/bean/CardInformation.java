/*
 * Serializable card information record, returned by ObuBills.info. Every field is public and also
 * has a getter and setter, so code may assign the fields directly; the setters add no checks
 * anyway. Unset strings are null and Balance is 0. The capitalized field names are what toString
 * prints as its keys.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

//卡片信息
public class CardInformation implements Serializable {

    public String CardId; //卡ID
    public String CardType; //卡类型
    public String CardVersion; //卡版本号
    public String Provider; //发行商
    public String SignedDate; //签发日期
    public String ExpiredDate; //有效截止日期
    public String VehicleNumber; //车牌号
    public String UserType; //用户类型
    public String PlateColor; //车牌颜色
    public String VehicleMode; //车型
    /**
     * int, so an unset balance reads as 0. No unit or sign rule is enforced, and a negative value
     * is kept as given.
     */
    public int Balance; //余额

    public String getCardId() {
        return CardId;
    }

    public void setCardId(String cardId) {
        // The parameter is lower-case and the field is capitalized, so this bare assignment
        // targets the field without needing this.
        CardId = cardId;
    }

    public String getCardType() {
        return CardType;
    }

    public void setCardType(String cardType) {
        CardType = cardType;
    }

    public String getCardVersion() {
        return CardVersion;
    }

    public void setCardVersion(String cardVersion) {
        CardVersion = cardVersion;
    }

    public String getProvider() {
        return Provider;
    }

    public void setProvider(String provider) {
        Provider = provider;
    }

    public String getSignedDate() {
        return SignedDate;
    }

    public void setSignedDate(String signedDate) {
        SignedDate = signedDate;
    }

    public String getExpiredDate() {
        return ExpiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        ExpiredDate = expiredDate;
    }

    public String getVehicleNumber() {
        return VehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        VehicleNumber = vehicleNumber;
    }

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    public String getPlateColor() {
        return PlateColor;
    }

    public void setPlateColor(String plateColor) {
        PlateColor = plateColor;
    }

    public String getVehicleMode() {
        return VehicleMode;
    }

    public void setVehicleMode(String vehicleMode) {
        VehicleMode = vehicleMode;
    }

    public int getBalance() {
        return Balance;
    }

    public void setBalance(int balance) {
        Balance = balance;
    }

    @Override
    public String toString() {
        // Prints all eleven fields in declaration order. Nulls appear as "null" rather than
        // throwing.
        return "CardInformation [CardId=" + CardId + ", CardType=" + CardType + ", CardVersion=" + CardVersion
                + ", Provider=" + Provider + ", SignedDate=" + SignedDate + ", ExpiredDate=" + ExpiredDate
                + ", VehicleNumber=" + VehicleNumber + ", UserType=" + UserType + ", PlateColor=" + PlateColor
                + ", VehicleMode=" + VehicleMode + ", Balance=" + Balance + "]";
    }
}
