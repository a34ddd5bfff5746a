/*
 * Serializable status holder made of two int codes and three strings, accessed only through
 * getters and setters. It defines no toString, so printing it shows Object's default form.
 */
package com.jalletix.bluetoothobu.bean;

import java.io.Serializable;

public class ServiceStatus implements Serializable {
    private int ServiceCode;
    /**
     * In field position Java keeps this name apart from the ServiceInfo class in the same package,
     * so the field does not hide the type.
     */
    private String ServiceInfo;
    private int ObuCode;
    private String ObuInfo;
    private String Message;

    public int getServiceCode() {
        return ServiceCode;
    }

    public void setServiceCode(int serviceCode) {
        // The lower-case parameter differs from the capitalized field, so the assignment needs no
        // this.
        ServiceCode = serviceCode;
    }

    public String getServiceInfo() {
        return ServiceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        ServiceInfo = serviceInfo;
    }

    public int getObuCode() {
        return ObuCode;
    }

    public void setObuCode(int obuCode) {
        ObuCode = obuCode;
    }

    public String getObuInfo() {
        return ObuInfo;
    }

    public void setObuInfo(String obuInfo) {
        ObuInfo = obuInfo;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
