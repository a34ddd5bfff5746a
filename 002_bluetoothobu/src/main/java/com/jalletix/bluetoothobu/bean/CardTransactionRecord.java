/*
 * Serializable record for one card transaction; ObuBills.transactionRecord returns a List of
 * these. It has five string fields and two int amount fields, all set and read through plain
 * accessors with no checks. Getter and setter order in the class has no effect.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

//交易记录
public class CardTransactionRecord implements Serializable {

    private String onlineSn; //联机交易序号
    /**
     * Both amount fields are ints, so an unset value reads as 0, and a negative value is stored
     * unchanged.
     */
    private int overdrawLimit; //授权余额
    private int transAmount; //交易金额
    private String transType; //交易类型
    private String terminalNo; //终端机编号
    private String transDate; //交易日期
    private String transTime; //交易时间

    public String getOnlineSn() {
        return onlineSn;
    }

    public void setOnlineSn(String onlineSn) {
        this.onlineSn = onlineSn;
    }

    /**
     * Declared apart from setTransType further down; only the pairing of names matters, not their
     * position.
     */
    public String getTransType() {
        return transType;
    }

    public int getOverdrawLimit() {
        return overdrawLimit;
    }

    public void setOverdrawLimit(int overdrawLimit) {
        this.overdrawLimit = overdrawLimit;
    }

    public int getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(int transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order. Unset strings show as "null" and unset ints
        // as 0.
        return "CardTransactionRecord [onlineSn=" + onlineSn + ", overdrawLimit=" + overdrawLimit + ", transAmount="
                + transAmount + ", transType=" + transType + ", terminalNo=" + terminalNo + ", transDate=" + transDate
                + ", transTime=" + transTime + "]";
    }

}
