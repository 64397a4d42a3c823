/*
 * A plain ImageView subclass with only the two standard constructors, the second letting it be
 * inflated from a layout.
 */
package com.garmelin.ssm.live.dragnsorthelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Drag handle of a favorite row. FavoriteAdapter gives it a touch listener that starts the drag in
 * sort mode.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
