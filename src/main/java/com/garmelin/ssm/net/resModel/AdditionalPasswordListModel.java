/*
 * Payload subclass that declares no fields of its own, so it adds nothing beyond Payload.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class AdditionalPasswordListModel extends Payload{
}
