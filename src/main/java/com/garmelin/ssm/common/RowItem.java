/*
 * Mutable holder for one list row's display data: three text lines and a footer, a text color,
 * primary and secondary icon resources, checked and clickable flags, an arbitrary payload and a
 * bitmap. The adapters read it when they bind rows, and SelectableAdapter also changes the checked
 * flag in place.
 */
package com.garmelin.ssm.common;

import android.graphics.Bitmap;

public class RowItem {
	private String text;
	private String subText;
	private String extraText;
	private String footerText;
	/**
	 * Zero means no color. SelectableAdapter then draws the title white; any other value is
	 * resolved through Logger.getColor.
	 */
	private int textColor;
	/**
	 * A resource id of 0 means no icon, and both adapters hide the icon view in that case.
	 */
	private int iconRes;
	private int secondaryIconRes;
	private boolean checked;
	private boolean clickable;
	/**
	 * SelectableAdapter sets the payload as the tag of the row's button, so the shared click
	 * listener can read it back from the view.
	 */
	private Object payload;
	private Bitmap bitmap;

	public RowItem() {
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	public void setChecked(boolean flag) {
		this.checked = flag;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getTextColor() {
		return textColor;
	}
	
	public String getSubText() {
		return subText;
	}

	public Object getPayload() {
		return payload;
	}

	public String getText() {
		return text;
	}

	public String getExtraText() {
		return extraText;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setSecondaryIconRes(int secondaryIconRes) {
		this.secondaryIconRes = secondaryIconRes;
	}

	public int getSecondaryIconRes() {
		return secondaryIconRes;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isClickable() {
		return clickable;
	}

}
