package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class FocusReq extends RequestParams
 * @brief 초점 명령 전송 Req Body 클래스
 */
public class FocusReq extends RequestParams {
    public String msubmenu;			// String	focus
    public String focus2;			// String	default:stop
    public int delay;				// int		default:1000
    public int speed;				// int		default:50

    public String focus;
    public String uuid;
    public String subviewidx;

    /**
     * @fn public FocusReq(String value, String uuid)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String value : 기능명
     * @param[in] String uuid : 장치 UUID
     * @return 없음
     */
    public FocusReq(String value, String uuid) {
        // The same defaults are used in both constructors. The short one leaves subviewidx null.
        msubmenu = "focus";
        focus2 = "stop";
        delay = 1000;
        speed = 50;

        focus = value;
        this.uuid = uuid;
        subviewidx = null;
    }

    /**
     * @fn public FocusReq(String value, String uuid, int subview_index)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String value : 기능명
     * @param[in] String uuid : 장치 UUID
     * @param[in] int subview_index : 서브뷰 인덱스
     * @return 없음
     */
    public FocusReq(String value, String uuid, int subview_index) {
        msubmenu = "focus";
        focus2 = "stop";
        delay = 1000;
        speed = 50;

        focus = value;
        this.uuid = uuid;
        // The index is turned into a decimal string; for example, 2 becomes "2".
        subviewidx = subview_index + "";
    }
}
