package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class PresetInfoReq extends RequestParams
 * @brief 프리셋 전송 Req Body 클래스
 */
public class PresetInfoReq extends RequestParams {
    public String msubmenu;			// String	preset			프리셋 Command
    public String preset;			// 프리셋 번호

    public String uuid;
    public String subviewidx;


    /**
     * @fn public PresetInfoReq(int value, String uuid)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] int value : 프리셋 번호
     * @param[in] String uuid : 장치 UUID
     * @return 없음
     */
    public PresetInfoReq(int value, String uuid)
    {
        msubmenu = "preset";
        // The null is overwritten on the next line, so preset is never null after construction.
        preset = null;

        // The preset number is sent as a string; for example, 5 becomes "5".
        preset = value + "";
        this.uuid = uuid;
        // Left null when no subview index is given.
        subviewidx = null;
    }

    /**
     * @fn public PresetInfoReq(int value, String uuid, int subview_index)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] int value : 프리셋 번호
     * @param[in] String uuid : 장치 UUID
     * @param[in] int subview_index : 서브뷰 인덱스
     * @return 없음
     */
    public PresetInfoReq(int value, String uuid, int subview_index)
    {
        msubmenu = "preset";
        preset = null;

        preset = value + "";
        this.uuid = uuid;
        // Both the preset and the index are turned into decimal strings here.
        subviewidx = subview_index + "";
    }
}
