package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * Playback시 RTP 연결을 위한 정보 요청
 */
public class PlaybackInfoReq extends RequestParams {

    public String msubmenu = "playbackInfo";
    public String uuid;
    // 항상 "8192"로 요청
    public String reqtype;

    public PlaybackInfoReq(String uuid, String reqtype) {
        this.uuid = uuid;
        // The reqtype argument is ignored; the field is always "8192".
        this.reqtype = "8192";
    }
}
