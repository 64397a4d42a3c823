/*
 * Holds an stEventInfo record for one stream event and exposes its fields through getters that
 * return -1 while no record is attached. The package-private setters write through to that record
 * and do nothing when it is absent. A value set before setEvent, or before the record-taking
 * constructor, is therefore lost.
 */
package com.samsung.techwin.ipolis.stream;

public final class EventInfo {
  private stEventInfo eventInfo;
  public static final int MEDIA_TYPE_CHANNEL = 0;
  public static final int MEDIA_TYPE_VIDEO = 1;
  public static final int MEDIA_TYPE_AUDIO = 2;
  public static final int EVENT_TYPE_PAUSE = 1;
  public static final int EVENT_TYPE_PLAY = 2;
  public static final int EVENT_TYPE_FIRST_PACKET = 3;
  public static final int EVENT_TYPE_FIRST_FRAME = 4;
  public static final int EVENT_TYPE_RECEIVE_SIZE = 5;
  public static final int EVENT_TYPE_QUEUE_RESET = 6;
  public static final int EVENT_TYPE_CHANGE_CODEC = 7;
  public static final int EVENT_TYPE_INVALID_PICTURE_SIZE = 8;
  public static final int EVENT_TYPE_NOT_SUPORTED_MJPEGRESOLUTION = 9;
  /**
   * Codes are not contiguous: ordinary events run 1 to 9, open and close are 20 and 21, and errors
   * use 99.
   */
  public static final int EVENT_TYPE_ERROR = 99;
  public static final int EVENT_TYPE_OPEN = 20;
  public static final int EVENT_TYPE_CLOSE = 21;
  private static final int MEDIA_TYPE = 0;
  private static final int EVENT_TYPE = 0;

  EventInfo()
  {
    this.eventInfo = null;
  }

  EventInfo(stEventInfo eventInfo)
  {
    this.eventInfo = eventInfo;
  }

  public int getEventInfo()
  {
    // -1 doubles as the unset marker, so it cannot be told apart from a native value of -1.
    return this.eventInfo == null ? -1 : this.eventInfo.getEventInfo();
  }

  public int getEventType()
  {
    return this.eventInfo == null ? -1 : this.eventInfo.getEventType();
  }

  public int getMediaType()
  {
    return this.eventInfo == null ? -1 : this.eventInfo.getMediaType();
  }

  public int getStreamHandle()
  {
    return this.eventInfo == null ? -1 : this.eventInfo.getHandle();
  }

  void setChannelID(int channelId)
  {
    if(this.eventInfo != null)
    {
      this.eventInfo.setChannelID(channelId);
    }
  }

  /**
   * Replacing the record makes all later getters and setters act on the new one; passing null
   * returns the wrapper to the unset state.
   */
  void setEvent(stEventInfo eventInfo)
  {
    this.eventInfo = eventInfo;
  }

  void setEventInfo(int info)
  {
    if(this.eventInfo != null)
    {
      this.eventInfo.setEventInfo(info);
    }
  }

  void setEventType(int eventType)
  {
    if(this.eventInfo != null)
    {
      this.eventInfo.setEventType(eventType);
    }
  }

  void setHandle(int handle)
  {
    if(this.eventInfo != null)
    {
      this.eventInfo.setHandle(handle);
    }
  }

  void setMediaType(int mediaType)
  {
    if(this.eventInfo != null)
    {
      this.eventInfo.setMediaType(mediaType);
    }
  }
}
