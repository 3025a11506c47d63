/*
 * An ImageView that shows a photo the user can drag, pinch-zoom and rotate beneath a decorative
 * frame, and composes everything into an offscreen cache bitmap that is drawn 1:1 to the screen.
 * ImageTouchListener passes each touch event to the rotate and scale detectors and then handles
 * dragging itself. All three edit the shared matrix, clamp it with fixTrans and set
 * refreshCacheBitmap, so the next onDraw rebuilds the cache through drawToCache. Frame, mask,
 * shadow and border bitmaps are built by the frame and colour setters. They are placed by
 * frameMatrix, which setFrame recomputes on every layout.
 */
package com.ixnera.android.app.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class TouchImageView extends ImageView {

	private static final boolean DEBUGLOG = false;

	// Bitmap dimensions
	protected float origWidth, origHeight;
	/**
	 * Taken from the measure specs in onMeasure rather than from getWidth/getHeight. They drive
	 * the fit, the clamping, the cache size and the saved preview.
	 */
	int viewWidth, viewHeight;
	// For scaling
	static final int NONE = 0;
	/**
	 * Gesture state. Anything other than NONE makes drawToCache draw the frame translucent and
	 * show the border bitmap.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int ROTATE = 3;

	/**
	 * Pixel tolerance for a tap: an ACTION_UP less than 3 px from the down point on both axes
	 * calls performClick. It shares its value with ROTATE but is unrelated to it.
	 */
	static final int CLICK = 3;
	/**
	 * Last non-zero size seen by onMeasure, so the refit and cache refresh run only when the size
	 * really changes.
	 */
	int oldMeasuredWidth, oldMeasuredHeight;
	// For Scale Gestures
	ScaleGestureDetector mScaleDetector;
	// For Rotate Gestures
	RotateGestureDetector mRotateDetector;
	// For Persisting Touch
	Matrix matrix;
	/**
	 * Maps frame bitmap coordinates (its intrinsic size) into the padded content area. It is null
	 * until configureFrameBounds first runs.
	 */
	Matrix frameMatrix;
	int mode = NONE;
	// Drag
	PointF last = new PointF();
	/**
	 * start holds the ACTION_DOWN point for the tap test. last holds the previous move point, so
	 * each drag step applies only the delta since then.
	 */
	PointF start = new PointF();

	// Max and Min Zoom Values
	private float minScale = 0.2f;
	/**
	 * Bounds for saveScale in onScale. resetScaleAndMatrix overwrites minScale each time an image
	 * is fitted.
	 */
	private float maxScale = 5.0f;
	// Init Scale ( i.e. MatrixInputSource - > ViewPort )
	float totalScaleFromInputSource = 1.0f;
	// Persistent Scale ( i.e. bet MatrixInputSource -> ViewPort  ,
	// which is set when press fingers or release fingers )
	float saveScale = 1.0f;
	/**
	 * Running sum of the whole degrees applied by onRotate. It is zeroed when a new image is
	 * fitted.
	 */
	float saveRotate = 0.0f;
	Context context;
	// Matrix Values
	float[] m;

	/**
	 * While false, onTouch returns false at once and no gesture is processed.
	 */
	private boolean isTouchable = false;
	/**
	 * Integer.MIN_VALUE acts as "nothing loaded", so the first setFrameDrawableResource call with
	 * real ids always rebuilds.
	 */
	private int frameResId = Integer.MIN_VALUE;
	private int frameBorderResId = Integer.MIN_VALUE;
	private int frameMaskMaskResId = Integer.MIN_VALUE;
	private int shadowResId = Integer.MIN_VALUE;
	private Bitmap frameBitmap;
	private Bitmap frameBorderBitmap;
	private Bitmap shadowBitmap;
	private Bitmap templateMaskResultBitmap = null;
	/**
	 * Background colour components, 0 by default. They fill the cache and the preview file and
	 * colour the mask result.
	 */
	private int backgroundRed;
	private int backgroundGreen;
	private int backgroundBlue;

	private Bitmap cacheBitmap;
	/**
	 * Starts true so the first onDraw builds cacheBitmap before drawing it.
	 */
	private boolean refreshCacheBitmap = true;
	/**
	 * setImageBitmap ignores a bitmap whose hashCode equals this, so setting the same bitmap again
	 * keeps the current zoom.
	 */
	private int sourceBitmapHashCode = -1;
	/**
	 * Kept so configureFrameBounds can recompute the placement on every layout without reloading
	 * the drawable.
	 */
	private int frameIntrinsicWidth;
	private int frameIntrinsicHeight;

	/**
	 * Reused across draws. Only their alpha is changed per gesture state.
	 */
	private Paint framePaint = new Paint();
	private Paint templateMaskResultPaint = new Paint();
	/**
	 * Stays identity: every frame-layer bitmap is drawn at its own coordinates and positioned only
	 * by the canvas transform.
	 */
	private Matrix unitMatrix = new Matrix(); // 1-1 matrix


	// Constructor
	public TouchImageView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	/**
	 * Creates the detectors, the matrix and the value array before setImageMatrix uses them.
	 * ScaleType.MATRIX makes ImageView draw with this matrix instead of its own fitting.
	 */
	private void sharedConstructing(Context context) {
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mRotateDetector = new RotateGestureDetector(context, new RotateListener());
		matrix = new Matrix();
		m = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new ImageTouchListener());
	}

	/**
	 * Rebuilds only when the frame, border, mask or colour differs from the stored values. A
	 * change of shadowRes alone, or of touch alone, is ignored. No invalidate is issued; the cache
	 * is redrawn on the next onDraw.
	 */
	public void setFrameDrawableResource(boolean touch, int frameRes, int shadowRes, int frameBorderRes, int frameMaskMaskRes, int color_r, int color_g, int color_b) {
		if (frameRes != frameResId
				|| frameBorderRes != frameBorderResId
				|| frameMaskMaskRes != frameMaskMaskResId
				|| color_r != backgroundRed
				|| color_g != backgroundGreen
				|| color_b != backgroundBlue
				) {
			//重建frameBitmap
			frameResId = frameRes;
			frameBorderResId = frameBorderRes;
			frameMaskMaskResId = frameMaskMaskRes;
			shadowResId = shadowRes;
			backgroundRed = color_r;
			backgroundGreen = color_g;
			backgroundBlue = color_b;

			Drawable frameDrawable = this.getResources().getDrawable(frameRes);
			// The frame is rasterised at its intrinsic size, so frameMatrix scales it together
			// with the mask result and border drawn in the same coordinates.
			frameBitmap = Bitmap.createBitmap(frameDrawable.getIntrinsicWidth(), frameDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			frameDrawable.setBounds(0, 0, frameDrawable.getIntrinsicWidth(), frameDrawable.getIntrinsicHeight());
			frameDrawable.draw(new Canvas(frameBitmap));
			frameIntrinsicWidth = frameDrawable.getIntrinsicWidth();
			frameIntrinsicHeight = frameDrawable.getIntrinsicHeight();
			// If this runs before layout, getWidth() is still 0. setFrame recomputes the placement
			// once the view is laid out.
			configureFrameBounds();
			//重建边框
			if (frameBorderRes > 0) {
				frameBorderBitmap = BitmapFactory.decodeResource(getResources(), frameBorderRes);
			} else {
				frameBorderBitmap = null;
			}
			//重建模板Bitmap
			if (frameMaskMaskRes != 0) {
				Bitmap frameMaskBitmap = BitmapFactory.decodeResource(this.getResources(), frameMaskMaskRes);
				// Fills a frame-sized bitmap with the background colour, then DST_OUT removes it
				// wherever the mask is opaque. A mask pixel of alpha 255 yields a transparent hole
				// that shows the photo, and alpha 0 keeps the opaque colour.
				templateMaskResultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				templateMaskResultBitmap.eraseColor(android.graphics.Color.rgb(backgroundRed, backgroundGreen, backgroundBlue));

				// Marks the result as carrying alpha so the cut-out holes stay transparent. The
				// call exists only from API 12.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					templateMaskResultBitmap.setHasAlpha(true);
				}

				Canvas cacheCanvas = new Canvas(templateMaskResultBitmap);
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				cacheCanvas.drawBitmap(frameMaskBitmap, 0, 0, paint);
				// The decoded mask is only needed for this composite, so its pixels are released
				// at once.
				frameMaskBitmap.recycle();
				if (DEBUGLOG) {
					Log.i("cases", "TouchImageView-setFrameDrawableResource templateMaskResultBitmap created");
				}
			} else {
				templateMaskResultBitmap = null;
			}

			if (shadowRes != 0) {
				shadowBitmap = BitmapFactory.decodeResource(this.getResources(), shadowRes);
			} else {
				shadowBitmap = null;
			}

			setTouchable(touch);
			// Clickable is only ever switched on here, never back off.
			if (isTouchable) {
				super.setClickable(true);
			}

			refreshCacheBitmap = true;
			if (DEBUGLOG) {
				Log.i("cases", "TouchImageView updateFrameDrawableRes " + this.toString());
			}
		}
	}

	/**
	 * Rebuilds just the frame and mask, keeping the current border, shadow, colour and touch
	 * setting. The mask is filled with the stored background colour.
	 */
	public void updateFrameRes(int frameRes, int frameMaskResId) {
		if (frameRes != frameResId
				|| frameMaskResId != frameMaskMaskResId
				) {
			this.frameResId = frameRes;
			this.frameMaskMaskResId = frameMaskResId;

			//重建frameBitmap
			Drawable frameDrawable = this.getResources().getDrawable(frameRes);
			frameBitmap = Bitmap.createBitmap(frameDrawable.getIntrinsicWidth(), frameDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			frameDrawable.setBounds(0, 0, frameDrawable.getIntrinsicWidth(), frameDrawable.getIntrinsicHeight());
			frameDrawable.draw(new Canvas(frameBitmap));

			frameIntrinsicWidth = frameDrawable.getIntrinsicWidth();
			frameIntrinsicHeight = frameDrawable.getIntrinsicHeight();
			configureFrameBounds();
			//重建模板Bitmap
			if (frameMaskResId != 0) {
				Bitmap frameMaskBitmap = BitmapFactory.decodeResource(this.getResources(), frameMaskResId);
				templateMaskResultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				templateMaskResultBitmap.eraseColor(android.graphics.Color.rgb(backgroundRed, backgroundGreen, backgroundBlue));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					templateMaskResultBitmap.setHasAlpha(true);
				}

				Canvas cacheCanvas = new Canvas(templateMaskResultBitmap);
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				cacheCanvas.drawBitmap(frameMaskBitmap, 0, 0, paint);
				frameMaskBitmap.recycle();
				if (DEBUGLOG) {
					Log.i("cases", "TouchImageView-updateFrameRes templateMaskResultBitmap created");
				}
			} else {
				templateMaskResultBitmap = null;
			}

			refreshCacheBitmap = true;
			if (DEBUGLOG) {
				Log.i("case", "TouchImageView updateFrameRes " + this.toString());
			}

			invalidate();
		}
	}

	/**
	 * Always rebuilds, with no change check. When a mask id is set, frameBitmap must already
	 * exist, because its size is read.
	 */
	public void updateBackgroundColor(int red, int green, int blue) {
		backgroundRed = red;
		backgroundGreen = green;
		backgroundBlue = blue;

		//重建模板Bitmap
		if (frameMaskMaskResId != 0) {
			Bitmap frameMaskBitmap = BitmapFactory.decodeResource(this.getResources(), frameMaskMaskResId);
			templateMaskResultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

			templateMaskResultBitmap.eraseColor(android.graphics.Color.rgb(backgroundRed, backgroundGreen, backgroundBlue));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				templateMaskResultBitmap.setHasAlpha(true);
			}

			Canvas cacheCanvas = new Canvas(templateMaskResultBitmap);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			cacheCanvas.drawBitmap(frameMaskBitmap, 0, 0, paint);
			frameMaskBitmap.recycle();
			if (DEBUGLOG) {
				Log.i("cases", "TouchImageView-updateBackgroundColor templateMaskResultBitmap updated");
			}
		} else {
			templateMaskResultBitmap = null;
		}

		refreshCacheBitmap = true;
		if (DEBUGLOG) {
			Log.i("cases", "TouchImageView updateBackgroundColor " + this.toString());
		}

		invalidate();
	}

	public void setTouchable(boolean touch) {
		isTouchable = touch;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap is logged and ignored, and the previous image stays shown.
		if (bm == null) {
			Log.e("case", "TouchImageView setImageBitmap is null");
			return;
		}
		if (bm.hashCode() == sourceBitmapHashCode) {
			return;
		}

		sourceBitmapHashCode = bm.hashCode();
		// The super call comes first so that resetScaleAndMatrix reads the new drawable's size.
		super.setImageBitmap(bm);
		resetScaleAndMatrix();
		fixTrans();
		refreshCacheBitmap = true;

		if (DEBUGLOG) {
			Log.i("case", "TouchImageView setImageBitmap " + this.toString());
		}

		this.invalidate();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Unlike setImageBitmap, this neither refits the matrix nor marks the cache for refresh.
		// Each call logs an error-level entry through Crashlytics.
		Crashlytics.log(Log.ERROR, "case", "TouchIMageView setImageResource called");
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		// Invalidating on every matrix change makes each touch event produce a redraw.
		super.setImageMatrix(matrix);
		this.invalidate();
	}

	// Reset to 1-1 scale
	private void resetScaleAndMatrix() {
		saveScale = 1f;
		totalScaleFromInputSource = 1.0f;
		saveRotate = 0.0f;
		matrix.reset();
		m = new float[9];
		Drawable drawable = this.getDrawable();
		// Without a usable drawable, the matrix stays identity and the listener is not notified.
		if (drawable == null || drawable.getIntrinsicWidth() == 0
				|| drawable.getIntrinsicHeight() == 0) {
			return;
		}

		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
		float scaleX = (float) viewWidth / bmWidth;
		float scaleY = (float) viewHeight / bmHeight;
		float scale = Math.max(scaleX, scaleY);
		matrix.setScale(scale, scale);
		totalScaleFromInputSource *= scale;
		// Center the image
		float redundantYSpace = (float) viewHeight
				- (scale * (float) bmHeight);
		float redundantXSpace = (float) viewWidth
				- (scale * (float) bmWidth);
		redundantYSpace /= (float) 2;
		redundantXSpace /= (float) 2;
		matrix.postTranslate(redundantXSpace, redundantYSpace);
		origWidth = viewWidth - 2 * redundantXSpace;
		origHeight = viewHeight - 2 * redundantYSpace;
		// viewWidth / 8 is integer division. In the example: min(125/1600, 100/800) =
		// min(0.078125, 0.125), so minScale is 0.078125.
		setMinZoom(Math.min(
				viewWidth / 8 / origWidth,
				viewHeight / 8 / origHeight));
		setImageMatrix(matrix);
		notifyTouchImageViewZoomListener();
	}

	private void setMaxZoom(float z) {
		maxScale = z;
	}

	private void setMinZoom(float z) {
		minScale = z;
	}

	// fix to the image bounds
	private void fixTrans() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];

		float fixTransX = getFixTrans(transX, viewWidth, Math.max(origWidth, origHeight)
				* saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, Math.max(origWidth, origHeight)
				* saveScale);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	/**
	 * Returns the correction to add rather than the clamped value, and 0 when trans is already in
	 * range.
	 */
	private float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;

		minTrans = -Math.max(viewSize, contentSize);
		maxTrans = Math.max(viewSize, contentSize);

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	/**
	 * Passes the drag delta through unchanged; bounding is left to fixTrans after the move.
	 */
	float getFixDragTrans(float delta, float viewSize, float contentSize) {
		return delta;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (DEBUGLOG) {
			Log.d("case", "viewWidth: " + viewWidth + " oldMeasuredWidth : " + oldMeasuredWidth);
		}

		// Works only on a real size change to a non-zero size. The image is re-fitted only while
		// the user has not zoomed (saveScale == 1). Otherwise the current transform is kept and
		// only clamped. Either way the cache is rendered again at the new size.
		if ((oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
			oldMeasuredHeight = viewHeight;
			oldMeasuredWidth = viewWidth;

			if (saveScale == 1) {
				resetScaleAndMatrix();
			}

			fixTrans();
			refreshCacheBitmap = true;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Calls super.onDraw directly on the cache canvas to get ImageView's matrix-transformed photo.
	 * Layers follow in order: background fill, photo, mask result, multiplied shadow, frame, and
	 * the border during gestures only.
	 */
	@SuppressLint("WrongCall")
	private void drawToCache() {

		if (DEBUGLOG) {
			Log.i("cases", "TouchImageView drawToCache " + this.toString());
		}
		// The cache is allocated at the view size of the first draw, and again only when the view
		// size has changed since.
		if (cacheBitmap == null || cacheBitmap.getWidth() != viewWidth || cacheBitmap.getHeight() != viewHeight) {
			cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		}

		cacheBitmap.eraseColor(Color.argb(0xFF, backgroundRed, backgroundGreen, backgroundBlue));
		Canvas cacheCanvas = new Canvas(cacheBitmap);
		super.onDraw(cacheCanvas);
		// The count is taken before save(), so restoreToCount also undoes the padding translate
		// and the frameMatrix concat.
		int saveCount = cacheCanvas.getSaveCount();
		cacheCanvas.save();
		// Idle state draws the frame layers opaque. During a gesture the frame drops to 130
		// without a mask, or to 220 with the mask result at 126, letting the photo show through.
		if (mode == NONE) {
			framePaint.setAlpha(0xFF);
			templateMaskResultPaint.setAlpha(0xFF);
		} else {
			if (templateMaskResultBitmap == null) { //非模板透明色
				framePaint.setAlpha(130);
			} else {
				framePaint.setAlpha(220);
				templateMaskResultPaint.setAlpha(126);
			}
		}
		// Padding first, then frameMatrix, matching configureFrameBounds, which measures the area
		// inside the padding.
		cacheCanvas.translate(getPaddingLeft(), getPaddingTop());
		cacheCanvas.concat(frameMatrix);
		if (templateMaskResultBitmap != null) {
			cacheCanvas.drawBitmap(templateMaskResultBitmap, unitMatrix, templateMaskResultPaint);
		}
		if (shadowBitmap != null) {
			// The clamped shader repeats the shadow's edge pixels across the whole rect. MULTIPLY
			// darkens what is already drawn rather than covering it.
			Paint shadowPaint = new Paint();
			shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			shadowPaint.setShader(new BitmapShader(shadowBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			cacheCanvas.drawRect(0, 0, viewWidth, viewHeight, shadowPaint);
		}
		if (frameBitmap != null) {
			cacheCanvas.drawBitmap(frameBitmap, unitMatrix, framePaint);
		}
		if ((frameBorderBitmap != null) && (mode != NONE)) {
			cacheCanvas.drawBitmap(frameBorderBitmap, unitMatrix, null);
		}
		cacheCanvas.restoreToCount(saveCount);
		refreshCacheBitmap = false;
	}

	// Override onDraw() Method
	@Override
	protected void onDraw(Canvas canvas) {
		// The cache is rebuilt only when flagged. Otherwise the previous composite is drawn again,
		// so any change that does not set refreshCacheBitmap stays invisible.
		if (refreshCacheBitmap) {
			drawToCache();
		}
		if (DEBUGLOG) {
			Log.i("cases", "TouchImageView onDraw " + this.toString());
		}
		canvas.drawBitmap(cacheBitmap, unitMatrix, null);//画到屏幕上，要保证一一对应
	}

	/**
	 * Renders the whole view through draw() over the background colour and writes it as JPEG
	 * quality 80. The result is true once the stream opens; the boolean from compress is not
	 * consulted. A FileNotFoundException gives false.
	 */
	public boolean savePreviewToFile(String dst) {
		int preview_w = viewWidth;
		int preview_h = viewHeight;
		Bitmap saveBmp = Bitmap.createBitmap(preview_w, preview_h, Bitmap.Config.ARGB_8888);
		Canvas saveCanvas = new Canvas(saveBmp);
		saveCanvas.drawARGB(0xFF, backgroundRed, backgroundGreen, backgroundBlue);
		this.draw(saveCanvas);
		FileOutputStream out = null;
		boolean result = false;
		try {
			File outfile = new File(dst);
			// These permission calls act before the stream creates the file, so they only affect a
			// file that already exists.
			outfile.setWritable(true);
			outfile.setReadable(true, false);
			out = new FileOutputStream(outfile);
			saveBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Scales up with max() when the frame fits inside the content area, otherwise shrinks with
	 * min(). Example: a 2000x1000 frame in 1000x1000 gets scale min(0.5, 1)=0.5, so it is 1000x500
	 * at dy 250.
	 */
	private void configureFrameBounds() {
		int dwidth = frameIntrinsicWidth;
		int dheight = frameIntrinsicHeight;

		int vwidth = this.getWidth() - getPaddingLeft() - getPaddingRight();
		int vheight = this.getHeight() - getPaddingTop() - getPaddingBottom();

		float dx, dy;
		frameMatrix = new Matrix();

		float scale;
		/* Frame fit view policy */
		if (dwidth <= vwidth && dheight <= vheight) {
			scale = Math.max((float) vwidth / (float) dwidth,
					(float) vheight / (float) dheight);
		} else {
			scale = Math.min((float) vwidth / (float) dwidth,
					(float) vheight / (float) dheight);
		}

		// Adding 0.5 and casting rounds a positive offset to the nearest pixel. A negative offset
		// is truncated toward zero: -124.5 becomes -124.
		dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
		dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);

		frameMatrix.setScale(scale, scale);
		frameMatrix.postTranslate(dx, dy);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean result = super.setFrame(l, t, r, b);//包含了，layout操作
		// Runs on every layout, so the frame placement follows the view's new bounds.
		configureFrameBounds();
		return result;
	}

	/**
	 * Receives the view's bounds and the photo's size in view pixels after the current total
	 * scale.
	 */
	public interface TouchImageViewZoomListener {
		void onImageZoomed(Rect entireView, Rect curImage);
	}

	private Rect getSelfViewSize() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	private TouchImageViewZoomListener _touchImageViewZoomListener;

	public void setTouchImageViewZoomListener(TouchImageViewZoomListener listener) {
		// Notifies immediately, so a new listener starts with the current state.
		_touchImageViewZoomListener = listener;
		notifyTouchImageViewZoomListener();
	}

	public void removeTouchImageViewZoomListener() {
		_touchImageViewZoomListener = null;
	}

	private void notifyTouchImageViewZoomListener() {
		if (_touchImageViewZoomListener != null) {
			_touchImageViewZoomListener.onImageZoomed(getSelfViewSize(), getScaledSourceImageSize());
		}
	}

	/**
	 * Returns null without a drawable, and listeners then receive null. Example: total scale 0.8
	 * on a 2000x1000 image gives 1600x800.
	 */
	private Rect getScaledSourceImageSize() {
		if (getDrawable() == null) return null;
		return new Rect(0, 0,
				Math.round(totalScaleFromInputSource * getDrawable().getIntrinsicWidth()),
				Math.round(totalScaleFromInputSource * getDrawable().getIntrinsicHeight()));
	}

	// Listen for pinch/zoom events
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= mScaleFactor;

			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}
			totalScaleFromInputSource *= mScaleFactor;

			if (origWidth * saveScale <= viewWidth
					|| origHeight * saveScale <= viewHeight) {
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
						viewHeight / 2);
			} else {
				matrix.postScale(mScaleFactor, mScaleFactor,
						detector.getFocusX(), detector.getFocusY());
			}

			fixTrans();
			notifyTouchImageViewZoomListener();
			return true;
		}
	}

	private class ImageTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 组合旋转和缩放手势处理
			if (!isTouchable) {
				return false;
			}
			mRotateDetector.onTouchEvent(event);
			mScaleDetector.onTouchEvent(event);
			PointF curr = new PointF(event.getX(), event.getY());
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					start.set(last);
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP:
					mode = NONE;
					int xDiff = (int) Math.abs(curr.x - start.x);
					int yDiff = (int) Math.abs(curr.y - start.y);
					if (xDiff < CLICK && yDiff < CLICK)
						performClick();
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						float deltaX = curr.x - last.x;
						float deltaY = curr.y - last.y;
						float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth
								* saveScale);
						float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight
								* saveScale);
						matrix.postTranslate(fixTransX, fixTransY);
						fixTrans();
						last.set(curr.x, curr.y);
					}
					break;
			}
			// Every handled event marks the cache stale and reapplies the matrix, which
			// invalidates the view, so the whole composite is redrawn per event.
			refreshCacheBitmap = true;
			if (DEBUGLOG) {
				Log.i("cases", "TouchImageView onTouchListener request refresh" + toString());
			}
			TouchImageView.this.setImageMatrix(matrix);
			return true;
		}
	}

	/**
	 * Rotation is kept in the shared matrix but not in totalScaleFromInputSource, and it does not
	 * notify the zoom listener.
	 */
	private class RotateListener implements RotateGestureDetector.OnRotateGestureListener {

		@Override
		public void onRotateEnd(RotateGestureDetector detector) {
		}

		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			// Readings between -3 and 3 degrees are ignored. Larger ones are rounded to whole
			// degrees and applied about the gesture focus, then clamped.
			if (detector.getRotationDegree() < 3 && detector.getRotationDegree() > -3)
				return false;

			float roundedDegree = Math.round(detector.getRotationDegree());
			saveRotate += roundedDegree;

			matrix.postRotate(roundedDegree, detector.getFocusX(), detector.getFocusY());
			fixTrans();
			return true;
		}

		@Override
		public boolean onRotateBegin(RotateGestureDetector detector) {
			mode = ROTATE;
			return true;
		}
	}

}
