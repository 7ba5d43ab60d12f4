/*
 * Wraps popup content in a rounded, bordered frame. The inflated layout's outer, trim and inner
 * views each get a solid background with the same corner radius: dark for the outer and inner
 * views, and light grey for the trim between them, which shows as a border. setContent places one
 * view inside the inner layout.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public final class PopupBorderWrapper extends LinearLayout
{
	LinearLayout innerLayout;
	float cornerRadius = 1.f;

	public PopupBorderWrapper(Context context, float cornerRadius)
	{
		super(context);
		this.cornerRadius = cornerRadius;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.popup_border_wrapper, this);
		
		View outermostView = findViewById(R.id.popupBorderWrapperMain);
		
		GradientDrawable outerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF121212,0xFF121212});
		outerBackground.setCornerRadius(cornerRadius);
		outermostView.setBackgroundDrawable(outerBackground);

		View middleView = findViewById(R.id.popupBorderWrapperTrim);
		
		GradientDrawable trimBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFA2A2A2,0xFFA2A2A2});
		trimBackground.setCornerRadius(cornerRadius);
		middleView.setBackgroundDrawable(trimBackground);
		
		innerLayout = (LinearLayout)findViewById(R.id.popupBorderWrapperInner);
		
		// and bg for the inner
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF121212,0xFF121212});
		background.setCornerRadius(cornerRadius);
		innerLayout.setBackgroundDrawable(background);
	}
	
	public final void setContent(View content)
	{
		// Earlier content is removed first, so the inner layout only ever holds the latest view.
		innerLayout.removeAllViews();
		innerLayout.addView(content);
	}
}
