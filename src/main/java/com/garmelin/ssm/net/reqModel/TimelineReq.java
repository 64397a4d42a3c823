package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

public class TimelineReq extends RequestParams {
    public String msubmenu;			// String	timeline		녹화 영상 요청 Command
    public String componentuuid;	// String	REC012345		NVR UUID
    public String camerauuid;		// String	카메라 UUID
    public String date;				// String	20141129		녹화 영상 요청 날짜
    public String stime;			// String	000000/240000	녹화 영상 요청 시작 시각
    public String etime;			// String	240000/000000	녹화 영상 요청 종료 시각
    public String overlap;			// String	0/1				겹침시간 요청

    // 인증키
    public String pw1;
    public String pw2;
    public String pw3;


    /**
     * Unlike the other requests, msubmenu comes from the caller. This constructor leaves pw1 to
     * pw3 null.
     */
    public TimelineReq(String msubmenu, String componentuuid, String camerauuid, String date,
                       String stime, String etime, String overlap)
    {
        this.msubmenu = msubmenu;
        this.componentuuid = componentuuid;
        this.camerauuid = camerauuid;
        this.date = date;
        this.stime = stime;
        this.etime = etime;
        // The date, times and overlap are stored as given. The field comments show the expected
        // forms, such as "20141129" and "000000".
        this.overlap = overlap;
    }

    // 인증키 포함 시간대 요청 정보
    public TimelineReq(String msubmenu, String componentuuid, String camerauuid, String date,
                       String stime, String etime, String overlap,
                       String pw1, String pw2, String pw3)
    {
        this.msubmenu = msubmenu;
        this.componentuuid = componentuuid;
        this.camerauuid = camerauuid;
        this.date = date;
        this.stime = stime;
        this.etime = etime;
        this.overlap = overlap;
        this.pw1 = pw1;
        this.pw2 = pw2;
        this.pw3 = pw3;
    }
};
