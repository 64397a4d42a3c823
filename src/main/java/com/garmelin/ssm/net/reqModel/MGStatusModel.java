package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

public class MGStatusModel extends RequestParams{
    public String msubmenu;

    public MGStatusModel() {
        // The request carries only this fixed command value.
        msubmenu = "alive"; // 로그인 유지 상태 확인 Command
    }
}
