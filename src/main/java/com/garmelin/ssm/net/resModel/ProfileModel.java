/*
 * Four int fields, high, low, record and medium, which several models nest as profile.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class ProfileModel extends Payload {
	public int high;
	public int low;
	public int record;
	public int medium;
}
