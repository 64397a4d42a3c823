/*
 * Shows one favorite's thumbnail and closes on a tap on the image or on the close button. onCreate
 * reads the favorite row id from the "rowId" extra and tries an image file under the app's private
 * "favorite" directory, in a subfolder named by the current server id. If that file is missing or
 * does not decode, it falls back to loadThumbnail, which reads the database blob.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.db.DbFacade;

import app.util.Logger;

import com.garmelin.ssm.common.AppSession;
import app.base.BaseActivity;
import com.garmelin.ssm21.R;

import java.io.File;

public class ThumbnailActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Stays 0 when the intent is null or has no "rowId" extra.
	 */
	private int rowId;
	/**
	 * Fallback source that reads the favorite row's thumbnail blob and scales it to a fixed
	 * 800x600, whatever its aspect ratio. Returns null when there is no cursor, no row or a blob
	 * that does not decode.
	 */
	private Bitmap loadThumbnail(int rowId)
	{
		Cursor cursor = DbFacade.queryFavorite(rowId);
		
		int scaledWidth = 800;
		int scaledHeight = 600;
		Bitmap loadBitmap = null;
		if(cursor == null)
			return null;
		
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			byte[] thumb;
			thumb	= 	cursor.getBlob(cursor.getColumnIndex("thumbnail"));
			Bitmap thumbBitmap					= 	BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			if(thumbBitmap != null)
				loadBitmap		= 	Bitmap.createScaledBitmap(thumbBitmap, scaledWidth, scaledHeight, true);
		}
		cursor.close();
		
		return loadBitmap;
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumbnail);
		Logger.log("ThumbnailActivity", "############ onCreate()");

		Intent intent = getIntent();
		
		if(intent != null)
			rowId = intent.getIntExtra("rowId", 0);
		
		ImageView imageView = (ImageView)findViewById(R.id.thumbnail);
		Button button = (Button)findViewById(R.id.close);
		imageView.setOnClickListener(this);
		button.setOnClickListener(this);

		Bitmap bitmap;
		int uid = AppSession.getServerInfo().getServerId();
		// The file name is the bare row id with no extension; server 3 and row 12 give the
		// favorite directory, then 3, then 12.
		String thumbFolder = getDir("favorite", Context.MODE_PRIVATE).toString() + File.separator + uid;
		String thumbnailName = String.valueOf(rowId);

		// decodeFile returns null for a missing or undecodable file, which triggers the database
		// fallback.
		bitmap = BitmapFactory.decodeFile(thumbFolder + File.separator + thumbnailName);
		if(bitmap == null) {
			bitmap = loadThumbnail(rowId);
		}

		// When both sources fail, the image view stays empty but the activity stays open.
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
