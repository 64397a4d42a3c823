/*
 * One entry of ChannelModel's entities list, holding a parent guid, version, codec and capability
 * integers, stream type, frame size and a capability string.
 */
package com.garmelin.ssm.net.resModel;

import app.result.Payload;

public class EntityModel extends Payload {
	public long createTime;
	public String parentGuid;
	public int type;
	public String version;
	public String oid;
	public int codec;
	public String guid;
	public int sampleRate;
	public int playCap;
	public int slowSpeedCap;
	public int speedCap;
	public int audioCodecCap;
	public int bitsPerSample;
	public int videoCodecCap;
	public int channel;
	public int frameSize;
	public String capability;
	public int streamType;
}
