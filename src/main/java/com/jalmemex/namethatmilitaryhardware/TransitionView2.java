/*
 * A layout that cross-fades from one picture to the next using an ImageSwitcher with two image
 * views. The single-context constructor builds the switcher, gives both fade animations 600 ms and
 * fills both views with a transparent placeholder. Each showImage call loads the new picture into
 * whichever view is hidden and flips to it, so the old picture fades out while the new one fades
 * in.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TransitionView2 extends RelativeLayout {
    private final int fadeDuration = 600;
    private ImageSwitcher imageSwitcher;
    private ImageView firstImageView;
    private ImageView secondImageView;

    public TransitionView2(final Context context) {
        super(context);

        Animation animIn = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        animIn.setDuration(fadeDuration);
        Animation animOut = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);
        animOut.setDuration(fadeDuration);

        imageSwitcher = new ImageSwitcher(getContext());
        imageSwitcher.setInAnimation(animIn);
        imageSwitcher.setOutAnimation(animOut);

        firstImageView = new ImageView(getContext());
        firstImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The transparent placeholder makes the first showImage fade in from nothing rather than
        // from an empty view.
        firstImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.transparent256));
        secondImageView = new ImageView(getContext());
        secondImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        secondImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.transparent256));

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        imageSwitcher.addView(firstImageView, 0, layoutParams);
        imageSwitcher.addView(secondImageView, 1, layoutParams);
        imageSwitcher.setDisplayedChild(0);

        addView(imageSwitcher, layoutParams);
    }

    public final void showImage(final Drawable drawable) {
        // The view currently on screen is kept unchanged so it can fade out; for example, while
        // the first view is shown, the new picture goes into the second and showNext moves to
        // index 1.
        if (imageSwitcher.getCurrentView() == firstImageView) {
            secondImageView.setImageDrawable(drawable);
            imageSwitcher.showNext();
        } else {
            firstImageView.setImageDrawable(drawable);
            imageSwitcher.showPrevious();
        }
    }

    /**
     * Unlike the single-context constructor, this one creates no switcher or image views.
     */
    public TransitionView2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TransitionView2(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
}
