/*
 * One playback info entry: Uuid, TypeName and ParentUuid, plus the PlayCap, SlowSpeedCap and
 * SpeedCap integers.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class PlaybackInfoDataModel extends Payload {
	public String Uuid;
	public String TypeName;
	public String ParentUuid;
	public int PlayCap;
	public int SlowSpeedCap;
	public int SpeedCap;
}
