/*
 * Wraps a list of UserModel entries under the USERGROUP field.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

import java.util.ArrayList;

public class UserGroupModel extends Payload {
	public ArrayList<UserModel> USERGROUP;
}
