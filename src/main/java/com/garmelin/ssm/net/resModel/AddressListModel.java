/*
 * Five string address fields, one per kind, nested as addressList inside NetworkInfoModel.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class AddressListModel extends Payload {
	public String wan;
	public String tcp;
	public String rtsp;
	public String http;
	public String https;
}
