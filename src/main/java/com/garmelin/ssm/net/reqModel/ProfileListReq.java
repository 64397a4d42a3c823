package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class ProfileListReq extends RequestParams
 * @brief 프로파일 리스트 요청 Req Body 클래스
 */
public class ProfileListReq extends RequestParams {
    public String msubmenu;			// String	profile		프로파일 Command
    public String componentuuid;	// String	REC012345	NVR UUID

    /**
     * @fn public ProfileListReq(String componentuuid)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String componentuuid : NVR UUID
     * @return 없음
     */
    public ProfileListReq(String componentuuid)
    {
        // The command is fixed; only the NVR UUID is supplied by the caller.
        msubmenu = "profile";

        this.componentuuid = componentuuid;
    }
};
