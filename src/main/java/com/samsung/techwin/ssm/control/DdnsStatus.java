/*
 * Numeric DDNS lookup outcomes; only DDNSOn (4) lets the session alarms use the resolved host.
 */
package com.samsung.techwin.ssm.control;

public enum DdnsStatus {
    DDNSOff(0),
    DDNSNotExist(1),
    DDNSServerError(2),
    DDNSNoHost(3),
    DDNSOn(4);

    private final int value;

    DdnsStatus(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
