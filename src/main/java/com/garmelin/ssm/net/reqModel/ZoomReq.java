package com.garmelin.ssm.net.reqModel;

import app.result.RequestParams;

/**
 * @class public class ZoomReq extends RequestParams
 * @brief 줌 명령 전송 Req Body 클래스
 */
public class ZoomReq extends RequestParams {
    public String msubmenu;			// String	zoom
    public String zoom2;			// String	default:stop
    public int delay;				// int		default:1000
    public int speed;				// int		default:50

    public String zoom;
    public String uuid;
    public String subviewidx;


    /**
     * @fn public ZoomReq(String value, String uuid)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String value : 줌 명령 값
     * @return 없음
     */
    public ZoomReq(String value, String uuid)
    {
        // The same defaults are used in both constructors. The short one leaves subviewidx null.
        msubmenu = "zoom";
        zoom2 = "stop";
        delay = 1000;
        speed = 50;

        zoom = value;
        this.uuid = uuid;
        subviewidx = null;
    }

    /**
     * @fn public ZoomReq(String value, String uuid, int subview_index)
     * @brief 생성자 함수
     * 멤버 변수들에게 디폴트 값을 대입한다.
     * @param[in] String value : 줌 명령 값
     * @param[in] int subview_index : 서브뷰 인덱스
     * @return 없음
     */
    public ZoomReq(String value, String uuid, int subview_index)
    {
        msubmenu = "zoom";
        zoom2 = "stop";
        delay = 1000;
        speed = 50;

        zoom = value;
        this.uuid = uuid;
        // The index is turned into a decimal string; for example, 1 becomes "1".
        subviewidx = subview_index + "";
    }
};
