package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class PresetListReq extends RequestParams
 * @brief 프리셋 정보 요청 Req Body 클래스
 */
public class PresetListReq extends RequestParams {
    public String msubmenu;			// String	presetlist	프리셋 리스트 Command
    public String uuid;				// String	장치 UUID
    public PresetListReq(String uuid)
    {
        // The command is fixed; only the device UUID varies.
        msubmenu = "presetlist";
        this.uuid = uuid;
    }
};
