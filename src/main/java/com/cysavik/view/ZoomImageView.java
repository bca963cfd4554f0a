package com.cysavik.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that fits its image into the view and maps between the view's coordinates and the
 * image's own pixels.
 */
public class ZoomImageView extends ImageView {

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The image pixel under a touch, held inside the image.
	 */
	protected float[] toImage(MotionEvent event) {
		float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
		inverse().mapPoints(point);
		Drawable image = getDrawable();
		point[0] = Math.max(0, Math.min(point[0], image.getIntrinsicWidth()));
		point[1] = Math.max(0, Math.min(point[1], image.getIntrinsicHeight()));
		return point;
	}

	/**
	 * A length on the screen, in image pixels.
	 */
	protected float toImage(float length) {
		return inverse().mapRadius(length);
	}

	/**
	 * Where the view shows a rectangle of image pixels.
	 */
	protected RectF toView(Rect rect) {
		RectF shown = new RectF(rect);
		getImageMatrix().mapRect(shown);
		shown.offset(getPaddingLeft(), getPaddingTop());
		return shown;
	}

	private Matrix inverse() {
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		return inverse;
	}
}
