package com.cysavik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cysavik.core.ImageEditorActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The editor's image view. In PAINTING a drag draws a stroke over the image, in CROPPING a drag
 * spans the crop rectangle, and outside CROPPING only what lies inside the rectangle is shown.
 * Strokes and rectangle are kept in the image's own pixels.
 */
public class ZoomCysaVikView extends ZoomImageView {

	public enum State { PREVIEW, PAINTING, CROPPING }

	/**
	 * One edit on the undo stack.
	 */
	public interface Edit {
		void undo();
	}

	public final Stack<Edit> undoStack = new Stack<>();

	private State state = State.PREVIEW;
	private float width;
	private Bitmap source, edited;
	private Canvas editedCanvas;
	private final Map<Path, Paint> strokes = new LinkedHashMap<>();
	private Path stroke;
	private Paint strokePaint;
	private float startX, startY, lastX, lastY;
	private Rect rect, rectBefore;
	private final Paint frame = new Paint();

	public ZoomCysaVikView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frame.setStyle(Paint.Style.STROKE);
		frame.setColor(Color.WHITE);
		frame.setStrokeWidth(3);
	}

	public State getState() {
		return state;
	}

	public void setPainting() {
		state = State.PAINTING;
	}

	public void setCropping() {
		state = State.CROPPING;
	}

	public void setPreview() {
		state = State.PREVIEW;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		source = bm;
		render();
	}

	/**
	 * Draws the image anew with the strokes that are left.
	 */
	private void render() {
		edited = source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true);
		if (edited != null) {
			// One image pixel is one unit of the drawable, whatever the screen's density.
			edited.setDensity(Bitmap.DENSITY_NONE);
			editedCanvas = new Canvas(edited);
			for (Map.Entry<Path, Paint> s : strokes.entrySet())
				editedCanvas.drawPath(s.getKey(), s.getValue());
		}
		super.setImageBitmap(edited);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == State.PREVIEW || edited == null)
			return super.onTouchEvent(event);
		float[] p = toImage(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (state == State.PAINTING) {
					stroke = new Path();
					stroke.moveTo(p[0], p[1]);
					strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setStrokeCap(Paint.Cap.ROUND);
					strokePaint.setStrokeJoin(Paint.Join.ROUND);
					strokePaint.setColor(Color.RED);
					strokePaint.setStrokeWidth(toImage(width));
					strokes.put(stroke, strokePaint);
				}
				rectBefore = rect;
				startX = lastX = p[0];
				startY = lastY = p[1];
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == State.PAINTING) {
					stroke.lineTo(p[0], p[1]);
					editedCanvas.drawLine(lastX, lastY, p[0], p[1], strokePaint);
					lastX = p[0];
					lastY = p[1];
				} else {
					rect = new Rect(Math.round(Math.min(startX, p[0])), Math.round(Math.min(startY, p[1])),
							Math.round(Math.max(startX, p[0])), Math.round(Math.max(startY, p[1])));
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (state == State.PAINTING) {
					final Path done = stroke;
					push(() -> {
						strokes.remove(done);
						render();
					});
				} else if (rect != rectBefore && !rect.isEmpty()) {
					final Rect before = rectBefore;
					push(() -> rect = before);
				} else {
					rect = rectBefore;
				}
				break;
		}
		return true;
	}

	private void push(Edit edit) {
		undoStack.push(edit);
		ImageEditorActivity.refreshUndo();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rect == null) {
			super.onDraw(canvas);
		} else if (state == State.CROPPING) {
			super.onDraw(canvas);
			canvas.drawRect(toView(rect), frame);
		} else {
			canvas.save();
			canvas.clipRect(toView(rect));
			super.onDraw(canvas);
			canvas.restore();
		}
	}

	/**
	 * A new bitmap: the image with its strokes, cut to the rectangle (the whole image without one).
	 */
	public Bitmap getCroppedImage() {
		Rect r = rect != null ? rect : new Rect(0, 0, edited.getWidth(), edited.getHeight());
		return Bitmap.createBitmap(edited, r.left, r.top, r.width(), r.height());
	}

	/**
	 * Drops strokes, rectangle and undo entries.
	 */
	public void clear() {
		strokes.clear();
		rect = null;
		undoStack.clear();
		render();
		ImageEditorActivity.refreshUndo();
	}
}
