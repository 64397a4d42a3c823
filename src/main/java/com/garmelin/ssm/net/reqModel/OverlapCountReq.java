package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class OverlapCountReq extends RequestParams
 * @brief 녹화 영상의 시간대별 채널 개수 요청 Request Body 클래스
 */
public class OverlapCountReq extends RequestParams {
    public String msubmenu;			// String	overlapcount	Playback 영상 시간 겹침 개수 Command
    public String date;				// String	녹화 영상 요청 날짜 (Daily 요청 시)
    public String componentuuid;	// String	REC012345		NVR UUID


    /**
     * @fn public OverlapCountReq(String componentuuid, String date)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String componentuuid : NVR UUID
     * @param[in] String date : 녹화 영상 요청 날짜 (Daily 요청 시)
     * @return 없음
     */
    public OverlapCountReq(String componentuuid, String date)
    {
        // Only the NVR UUID and date are set; this request has no camera UUID.
        msubmenu = "overlapcount";

        this.componentuuid = componentuuid;
        // The date string is stored as given, with no format check.
        this.date = date;
    }
};
