/*
 * Supplies the overlay cells drawn over a grid of live streams. Each cell is sized from the
 * dimensions given to setLayout and, while visible, shows the camera name and a favorite marker
 * when the camera's key appears in any saved favorite of the server. The constructor copies the
 * camera and ratio lists and reads the favorite UIDs from the database. setLayout, setOffset,
 * setVisible, setRatios and loadFavorites each change that state and request a redraw. getView
 * describes the camera at offset plus position, so the offset shifts which cameras the cells show.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.DbFacade;
import app.util.AppUtils;

import app.util.Logger;

import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm21.R;

import java.util.ArrayList;

public class StreamCoverAdapter extends BaseAdapter {
	private class CoverViewHolder {
		RelativeLayout thumbnailView;
		LinearLayout textRow;
		TextView coverText;
		RelativeLayout imageContainer;
		ImageView favoriteIcon;
		ImageView bookmarkIcon;
	}
	
	private LayoutInflater		inflater;
	private boolean singleStream = false;
	/**
	 * The stream count from the constructor, used as the divisor for cell sizes; 1 means the
	 * single-stream layout.
	 */
	private int columns;
	/**
	 * Upper bound that getView compares offset plus position against to blank cells.
	 */
	private int cameraCount;
	private int offset;
	private boolean visible = true;
	
	private ArrayList<ArrayList<ItemData>> favoriteView = new ArrayList<ArrayList<ItemData>>();
	private ArrayList<ItemData> cameras = new ArrayList<ItemData>();
	private int cellWidth = 0;
	private int cellHeight = 0;
	private ArrayList<Float> ratios = new ArrayList<Float> ();
	/**
	 * Camera UIDs from all favorites of the server, each kept once, in query order.
	 */
	private ArrayList<String> favoriteUids	= new ArrayList<String>();

	public StreamCoverAdapter(Context context
							, ArrayList<ItemData> cameras
							, int cameraCount
							, int streamCount
							, int serverUid
							, ArrayList<Float> ratios) {

		Logger.log("StreamCoverAdapter", "############ Make StreamCoverAdapter");
		this.cameraCount = cameraCount;
		this.columns = streamCount;
		
		// setSingleMode can override this later, with no redraw.
		if(columns == 1)
			singleStream = true;
		
		// A copy, so setRatios clears no list of the caller.
		this.ratios = ratios == null ? null : (ArrayList<Float>) ratios.clone();
		inflater = LayoutInflater.from(context);
		loadFavorites(serverUid);
		
		// A shallow copy, so later adds or removes in the caller's list do not change the count,
		// though the ItemData objects themselves are shared.
		this.cameras = (ArrayList<ItemData>) cameras.clone();
	}

	public void loadFavorites(int serverUid)
	{
		Logger.log("StreamCoverAdapter", "setFavoriteList()");
		Cursor cursor				= 	DbFacade.queryFavoritesBySequence(serverUid);

		// A null cursor returns before the clear, so the earlier UIDs stay and no redraw is
		// requested.
		if(cursor == null)
			return;

		favoriteUids.clear();
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			
			do
			{
				FavoriteItem item			= 	new FavoriteItem();
				// Each row's camera_uid blob must deserialize to a String array; one favorite can
				// hold several cameras.
				item.cameraUids = (String[])AppUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("camera_uid")));
			
				for(int i = 0; i < item.cameraUids.length; i++)
				{
					// The contains check keeps one copy of each UID; favorites [A, B] and [B, C]
					// give A, B, C.
					if(!favoriteUids.contains(item.cameraUids[i]))
						favoriteUids.add(item.cameraUids[i]);
				}
			}while(cursor.moveToNext());
		}

		cursor.close();

		notifyDataSetChanged();
	}

	/**
	 * Stored as given, but getView swaps them, using the height for item width and the width for
	 * item height.
	 */
	public void setLayout(int width, int height, int offset)
	{
		cellWidth = width;
		cellHeight = height;
		this.offset = offset;
		notifyDataSetChanged();
	}
	
	public void setRatios(ArrayList<Float> raios)
	{
		// The old list is the adapter's own copy, so clearing it leaves the caller's list alone.
		if(ratios != null)
			ratios.clear();

		// raios must not be null, since clone is called on it.
		ratios = (ArrayList<Float>) raios.clone();
		notifyDataSetChanged();
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
		notifyDataSetChanged();
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
		notifyDataSetChanged();
	}
	
	/**
	 * No notify, so the change shows only on the next getView.
	 */
	public void setSingleMode(boolean mode) {
		singleStream = mode;
	}

	@Override
	public int getCount() {
		// Counts every camera whatever the offset.
		return cameras.size();
	}

	@Override
	public Object getItem(int position) {
		return cameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.log("StreamCoverAdapter", "############ getView() Make Stream Cover : " + position + ", Camera Count : " + cameraCount);
		CoverViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.streamcover_row, null);
			holder = new CoverViewHolder();
			holder.thumbnailView					= 	(RelativeLayout)convertView.findViewById(R.id.Cover_RelativeLayout);
			holder.textRow							= 	(LinearLayout)convertView.findViewById(R.id.Cover_Text_LinearLayout);
			holder.coverText						= 	(TextView)convertView.findViewById(R.id.Cover_Text);
			TextView fps 							= 	(TextView)convertView.findViewById(R.id.Cover_fps);
			TextView debugText = (TextView) convertView.findViewById(R.id.Cover_Debug_Text);
			holder.imageContainer					= 	(RelativeLayout)convertView.findViewById(R.id.Cover_Image_RelativeLayout);
			holder.favoriteIcon					= 	(ImageView)convertView.findViewById(R.id.Cover_Favorite_Image);
			ImageView networkIcon					= 	(ImageView)convertView.findViewById(R.id.Cover_Network_Image);
			holder.bookmarkIcon					= 	(ImageView)convertView.findViewById(R.id.Cover_Bookmark_Image);
			convertView.setTag(holder);
		} else
			holder = (CoverViewHolder) convertView.getTag();

		int itemWidth = 0, itemHeight = 0;
		// With several columns each dimension is divided by the column count with integer
		// division; for cellWidth 1200, cellHeight 800 and 4 columns a cell is 200 wide and 300
		// tall, and 1000 over 3 gives 333.
		if(columns == 1 || singleStream)
		{
			itemWidth						= 	cellHeight;
			itemHeight						= 	cellWidth;
			AbsListView.LayoutParams gridParam
										= 	new AbsListView.LayoutParams(itemWidth, itemHeight);
			holder.thumbnailView.setLayoutParams(gridParam);
		}
		else
		{
			itemWidth						= 	cellHeight/columns;
			itemHeight						= 	cellWidth/columns;
			AbsListView.LayoutParams gridParam
										= 	new AbsListView.LayoutParams(itemWidth, itemHeight);
			holder.thumbnailView.setLayoutParams(gridParam);
		}

		if(visible) 
		{
			// A cell whose offset plus position exceeds cameraCount is blanked and returned early,
			// skipping the name and the favorite marker.
			if(offset + position > cameraCount)
			{
				holder.coverText.setText("");
				holder.imageContainer.setVisibility(View.GONE);
				return convertView;
			}
			holder.textRow.setVisibility(View.VISIBLE);

			// A single stream shows no name.
			if(columns == 1 || singleStream)
				holder.coverText.setText("");
			else
			{
				holder.coverText.setText(cameras.get(offset + position).getName());
				holder.coverText.setTextColor(Color.WHITE);
			}
				
			// A recycled view may still show another camera's marker, so the image container,
			// bookmark icon and favorite icon are reset before the check below.
			holder.imageContainer.setVisibility(View.GONE);
			holder.bookmarkIcon.setImageDrawable(null);
			holder.favoriteIcon.setVisibility(View.GONE);
			// A linear scan over the favorite UIDs that does not stop at the first match; a match
			// only turns the marker on.
			for(int i = 0; i < favoriteUids.size(); i++)
			{
				if(favoriteUids.get(i).equals(cameras.get(offset + position).getKey()))
				{
					holder.favoriteIcon.setVisibility(View.VISIBLE);
					holder.favoriteIcon.setBackgroundResource(R.drawable.live_favorite_icon);
				}
			}
		} else {
			// INVISIBLE keeps the text row's space, and the cell size set above still applies.
			holder.textRow.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
