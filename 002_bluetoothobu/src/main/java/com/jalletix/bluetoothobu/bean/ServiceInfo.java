/*
 * Serializable holder for values returned by ObuBills.itGetMac1. Its toString writes them as
 * ampersand-joined key=value pairs.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

public class ServiceInfo implements Serializable {

    private String a_cid;
    private String a_rnd;
    /**
     * int, so when never set it prints as 0 rather than "null".
     */
    private int a_cbb;
    private String a_m1;
    private String a_no;

    @Override
    public String toString() {
        // The literal null is concatenated, so a_pt always prints as the text "null". Null string
        // fields also print as "null". The order of keys is fixed here.
        return "a_cid=" + a_cid + "&a_pt=" + null + "&a_rnd=" + a_rnd
                + "&a_cbb=" + a_cbb + "&a_m1=" + a_m1 + "&a_no=" + a_no;
    }

    public int getA_cbb() {
        return a_cbb;
    }

    public void setA_cbb(int a_cbb) {
        this.a_cbb = a_cbb;
    }

    public String getA_cid() {
        return a_cid;
    }

    public void setA_cid(String a_cid) {
        this.a_cid = a_cid;
    }

    public String getA_rnd() {
        return a_rnd;
    }

    public void setA_rnd(String a_rnd) {
        this.a_rnd = a_rnd;
    }

    public String getA_m1() {
        return a_m1;
    }

    public void setA_m1(String a_m1) {
        this.a_m1 = a_m1;
    }

    public String getA_no() {
        return a_no;
    }

    public void setA_no(String a_no) {
        this.a_no = a_no;
    }

}
