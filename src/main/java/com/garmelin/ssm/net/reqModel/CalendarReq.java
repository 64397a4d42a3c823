/*
 * Carries a calendar request for one camera, given by its component and camera uuids, for a year
 * and month sent as strings; msubmenu is fixed to "calendar". The seven-argument constructor also
 * fills pw1, pw2 and pw3, which the four-argument one leaves null.
 */
package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * Calendar 요청
 */
public class CalendarReq extends RequestParams {

    public String msubmenu = "calendar";
    public String componentuuid;
    public String camerauuid;
    public String year;
    public String mon;
    // 인증키1
    public String pw1;
    // 인증키2
    public String pw2;
    // 인증키3
    public String pw3;

    public CalendarReq(String componentuuid, String camerauuid, String year, String mon) {
        this.componentuuid = componentuuid;
        this.camerauuid = camerauuid;
        this.year = year;
        this.mon = mon;
    }

    // 인증키 포함 요청
    public CalendarReq(String componentuuid, String camerauuid, String year, String mon, String pw1, String pw2, String pw3) {
        this.componentuuid = componentuuid;
        this.camerauuid = camerauuid;
        this.year = year;
        this.mon = mon;
        this.pw1 = pw1;
        this.pw2 = pw2;
        this.pw3 = pw3;
    }
}
