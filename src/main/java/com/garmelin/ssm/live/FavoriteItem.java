/*
 * Plain holder for one favorite entry plus a selection flag.
 */
package com.garmelin.ssm.live;

public class FavoriteItem {

    public int      rowId;
    public String   name;
    public int      profileIndex;
    public byte[]   thumbnail;
    public String[] cameraUids;

    public boolean   checked = false;
}
