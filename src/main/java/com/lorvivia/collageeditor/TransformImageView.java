/*
 * Shows one collage cell's bitmap through an image Matrix the user can pan, pinch-zoom, rotate and
 * flip, with constrainMatrix pulling the image back to cover the cell's display region. setFrame
 * drives layout: it passes the frame to the subclass's layoutContent, cover-fits the image on
 * first layout, derives a minimum scale from the subclass's outline path, then clamps translation.
 * Transforms pivot on the cell centre (left + width / 2, top + height / 2), and clamping
 * temporarily undoes offset and rotation to work in the cell's unrotated frame. drawShadow renders
 * content into a 30% bitmap, blurs it with RenderScript and draws it back scaled up.
 */
package com.lorvivia.collageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorvivia.socphotoeff.R;

public abstract class TransformImageView extends ImageView implements View.OnTouchListener {
	protected final BaseCollageView collageView;
    private final RenderScript renderScript;
    /**
     * Region the image must cover, in the cell's unrotated frame; written by setMinScale, read by
     * constrainMatrix.
     */
    private final RectF displayRect = new RectF();
    protected final float[] matrixValues = new float[9];
    private final RectF transformedRect = new RectF();
	protected Bitmap smallBitmap, blurredBitmap;
	protected Canvas smallCanvas;
	protected Matrix matrix;
    protected RectF imageBounds;
    protected Paint shadowPaint, drawablePaint;
	protected Boolean hasImage = false, isScaled = false;
	/**
	 * left, top, width and height place the cell inside the view and supply the transform pivots;
	 * imageWidth and imageHeight are the drawable's intrinsic size.
	 */
	protected int left, top, width, height, shadowSize, shadowPadding, accentColor, imageWidth, imageHeight;
	/**
	 * A fitScale of -1 marks an image not yet fitted; setImageBitmap resets it so the next
	 * setFrame refits.
	 */
	protected float minScale, fitScale = -1;
	protected float maxScale = 100.0f;
	protected Boolean touchEnabled = true;
    protected final float downscaleFactor = 0.3f;
    /**
     * Polyline sampled from getMainPath, rebuilt only when setMinScale is asked to.
     */
    private Path contourPath;
	private float previousSpan;
	private boolean isMultiTouch;
	private int lastTouchX;
	private int lastTouchY;
	private float rotationDegrees;
	private ScriptIntrinsicBlur blurScript;

	public TransformImageView(Context context, BaseCollageView collageView) {
		super(context);
		this.collageView = collageView;
		setId(R.id.grid_image_view);
		accentColor = ContextCompat.getColor(context, R.color.main_ui_color);
		shadowPadding = (int) (9 * context.getResources().getDisplayMetrics().density);
		renderScript = RenderScript.create(context);
		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		// DST_OUT clears destination pixels wherever this stroke paints.
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		shadowPaint.setStyle(Paint.Style.STROKE);

	}

    public RectF getRect() {
		return new RectF((float)this.left, (float)this.top, (float)this.left + this.width, (float)this.top + this.height);
	}

	protected abstract Path getMainPath();

    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
        	// A null bitmap shows the shared placeholder and marks the view empty, which turns off
        	// handleTouch and makes every setFrame refit.
        	bm = EditorGlobals.activeConfig.placeholderBitmap;
			hasImage = false;
        } else {
			hasImage = true;
		}

        super.setImageBitmap(bm);
        drawablePaint = ((BitmapDrawable)this.getDrawable()).getPaint();
        this.drawablePaint.setAntiAlias(true);
        this.drawablePaint.setStyle(Paint.Style.FILL);
        this.drawablePaint.setColor(Color.WHITE);
        this.fitScale = -1.0F;
        this.initMatrix();
        this.setRotationAngle(0.0F);
        this.requestLayout();
        this.invalidate();
    }

    /**
     * Replaces the matrix with identity and forgets rotation, dropping any earlier pan, zoom or
     * flip.
     */
    protected void initMatrix() {
        this.setScaleType(ScaleType.MATRIX);
        this.matrix = new Matrix();
        this.setImageMatrix(this.matrix);
        this.rotationDegrees = 0.0F;
        Drawable d = this.getDrawable();
        if(d != null) {
            this.imageWidth = d.getIntrinsicWidth();
            this.imageHeight = d.getIntrinsicHeight();
        }
    }

    public void setRotationAngle(float dA) {
        // dA is a delta; Java's % keeps the sign, so 350 plus 20 becomes 10 while -30 stays -30.
        this.rotationDegrees += dA;
        this.rotationDegrees %= 360.0F;
        this.matrix.postRotate(dA, (float)(this.left + this.width / 2), (float)(this.top + this.height / 2));
        this.setImageMatrix(this.matrix);
		// Rotation changes the region to cover, so the minimum scale is recomputed from the cached
		// contour before scaleAt(1) and constrainMatrix enforce it.
		this.setMinScale(false);
        this.scaleAt(1.0F, this.width / 2, this.height / 2, false);
        this.constrainMatrix();
    }

	public void setTouchEnabled(Boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public void setScaled(boolean scaled) {
		isScaled = scaled;
	}

	protected float getDiagonal() {
        return (float)Math.sqrt(this.width * this.width + this.height * this.height);
    }

    protected float distance(float x1, float x2, float y1, float y2) {
        float diffX = x1 - x2;
        float diffY = y1 - y2;
        return (float)Math.sqrt(diffX * diffX + diffY * diffY);
    }

	public void blur(Bitmap input, Bitmap output, float radius) {
		// Created once and reused; ScriptIntrinsicBlur accepts radii above 0 and up to 25, so a
		// shadowSize outside that range makes setRadius throw.
		if ( blurScript == null) blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		Allocation inputAlloc = Allocation.createFromBitmap(renderScript, input);
		Allocation outAlloc = Allocation.createFromBitmap(renderScript, output);
		blurScript.setInput(inputAlloc);
		blurScript.setRadius(radius);
		blurScript.forEach(outAlloc);
		outAlloc.copyTo(output);
		inputAlloc.destroy();
		outAlloc.destroy();
	}

	public void constrainMatrix() {
        // Undo the cell offset and rotation so the clamps below run in the unrotated frame; the
        // last two steps restore both.
        this.matrix.postTranslate(-this.left, -this.top);
        this.matrix.postRotate(-this.rotationDegrees, (this.width / 2), (this.height / 2));
        this.transformedRect.set(0.0F, 0.0F, (float)this.imageWidth, (float)this.imageHeight);
        this.matrix.mapRect(this.transformedRect);
        int w = (int)((float)this.imageWidth * this.getScale());
        int h = (int)((float)this.imageHeight * this.getScale());
        float dX = this.displayRect.left - (this.transformedRect.left + (float)w - this.displayRect.width());

        // Example: displayRect 0 to 100 wide, w = 150, left = -80; the limit is 0 - (150 - 100) =
        // -50, so dX = 0 - (-80 + 150 - 100) = 30 moves left to -50 and the right edge to 100.
        if(this.transformedRect.left < this.displayRect.left - (float)(w - this.displayRect.width())) {
            this.matrix.postTranslate(dX, 0.0F);
        }

        if(this.transformedRect.left > this.displayRect.left) {
            this.matrix.postTranslate(this.displayRect.left - this.transformedRect.left, 0.0F);
        }

        float dY = this.displayRect.top - (this.transformedRect.top + (float)h - this.displayRect.height());
        if(this.transformedRect.top < this.displayRect.top - (float)(h - this.displayRect.height())) {
            this.matrix.postTranslate(0.0F, dY);
        }

        if(this.transformedRect.top > this.displayRect.top) {
            this.matrix.postTranslate(0.0F, this.displayRect.top - this.transformedRect.top);
        }

        // A narrower image ends centred: with w = 80, width 100 and left = 5, the steps above move
        // left to 20, then 0, and this adds 10.
        if(w < this.displayRect.width()) {
            this.matrix.postTranslate((this.displayRect.width() - (float)w) / 2.0F, 0.0F);
        }

        if(h < this.displayRect.height()) {
            this.matrix.postTranslate(0.0F, (this.displayRect.height() - (float)h) / 2.0F);
        }

        this.matrix.postRotate(this.rotationDegrees, (this.width / 2), (this.height / 2));
        this.matrix.postTranslate((float)this.left, (float)this.top);
        this.setImageMatrix(this.matrix);
    }

    private void fitImageToView(int viewW, int viewH) {
        this.matrix.reset();
        // viewW and viewH are the frame's right and bottom from setFrame. Cover fit: a 200 by 100
        // cell and a 400 by 400 image give 0.5, a 200-high image that covers 100, so 0.5 stays and
        // the shift is vertical.
        this.fitScale = (float)this.width / (float)this.imageWidth;
        int dY;
        int dX;
        if(this.fitScale * (float)this.imageHeight < (float)this.height) {
            this.fitScale = (float)this.height / (float)this.imageHeight;
            this.matrix.postScale(this.fitScale, this.fitScale);
            dX = (viewW - this.width) / 2;
            dY = 0;
        } else {
            this.matrix.postScale(this.fitScale, this.fitScale);
            dX = 0;
            dY = (viewH - this.height) / 2;
        }

        this.matrix.postTranslate(dX, dY);
        this.setImageMatrix(this.matrix);
        this.minScale = this.fitScale;
        this.scaleAt(1.0F, this.width / 2, this.height / 2, false);
    }

    public void scaleAt(float scale, int scX, int scY, boolean forcePosition) {
        float normalizedScale = this.getScale();
		// Clamps current times requested scale into minScale..maxScale, e.g. current 0.5, minScale
		// 0.8 and scale 1 become 1.6 for 0.8; scaleAt(1, ...) is therefore how other methods
		// enforce bounds. The upper clamp applies only when zooming in.
		if(normalizedScale * scale < this.minScale) {
            scale = this.minScale / normalizedScale;
        }
		if(scale >= 1.0F && normalizedScale * scale > this.maxScale) {
            scale = this.maxScale / normalizedScale;
        }

        this.matrix.postScale(scale, scale);
		// Translating by (1 - scale) * centre keeps the cell centre fixed; forcePosition or an
		// unsized cell skips it, pivoting on the view origin.
		if(!forcePosition && this.height > 0 && this.width > 0) {
            this.matrix.postTranslate((1.0F - scale) * (float)(this.left + this.width / 2), (1.0F - scale) * (float)(this.top + this.height / 2));
        }

        this.setImageMatrix(this.matrix);
    }

    public void scaleBy(float scale) {
        this.scaleAt(scale, this.width / 2, this.height / 2, false);
        this.constrainMatrix();
    }

    public void flip(int direction) {
        this.matrix.postRotate(-this.rotationDegrees, (float)(this.left + this.width / 2), (float)(this.top + this.height / 2));
        float rotation = Math.abs(this.rotationDegrees);
        // Angles within 45 degrees of 0 or 180 count as horizontal; abs folds negatives, so -100
        // gives 100, which is not.
        boolean isHorizontalRotation = rotation < 45.0F || rotation > 315.0F || rotation > 135.0F && rotation < 225.0F;
        // Mirrors left-right when direction is 2 at a horizontal angle or 1 at a vertical one;
        // every other case, including other direction values, mirrors top-bottom, applied with
        // rotation undone.
        if((direction != 2 || !isHorizontalRotation) && (direction != 1 || isHorizontalRotation)) {
            this.matrix.postScale(1.0F, -1.0F, (float)(this.left + this.width / 2), (float)(this.top + this.height / 2));
        } else {
            this.matrix.postScale(-1.0F, 1.0F, (float)(this.left + this.width / 2), (float)(this.top + this.height / 2));
        }

        this.matrix.postRotate(this.rotationDegrees, (float)(this.left + this.width / 2), (float)(this.top + this.height / 2));
        this.setImageMatrix(this.matrix);
        this.constrainMatrix();
    }

    protected abstract void layoutContent(int frameLeft, int frameTop, int frameRight, int frameBottom);

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        this.layoutContent(l, t, r, b);
        // A placeholder is refitted on every frame; a real image is fitted once after
        // setImageBitmap, otherwise its matrix is kept.
        if((this.hasImage && this.fitScale < 0.0F) || !this.hasImage) {
            this.fitImageToView(r, b);
        }

        // After a fit fitScale is normally non-negative, so an image view rebuilds its contour and
        // minimum scale here; a placeholder does so only without hardware acceleration.
        if(this.hasImage && this.fitScale >= 0.0F || !this.isHardwareAccelerated()) {
            this.setMinScale(true);
        }

        this.constrainMatrix();
        boolean result = super.setFrame(l, t, r, b);
		// The shadow bitmaps were sized for the old frame, so they are freed for drawShadow to
		// reallocate and imageBounds takes the new view size.
		if(result) {
            this.recycleBitmaps();
            this.imageBounds = new RectF(0.0F, 0.0F, this.getWidth(), this.getHeight());
        }

        return result;
    }

    protected abstract void drawContent(Canvas canvas, Rect bounds, Matrix transform);

    protected void drawShadow(Canvas canvas) {
    	// Nothing is drawn when the view is larger than the active config's canvas.
    	if (this.getWidth() > EditorGlobals.activeConfig.width || this.getHeight() > EditorGlobals.activeConfig.height) {

    	} else {    		
    		if(this.smallBitmap == null){
    			// 30% of the view, e.g. 300 by 200 becomes 90 by 60; a side under 4 pixels rounds
    			// to 0, which createBitmap rejects.
    			this.smallBitmap = Bitmap.createBitmap((int)(this.getWidth() * downscaleFactor), (int)(this.getHeight() * downscaleFactor), Bitmap.Config.ARGB_8888);
    			this.smallCanvas = new Canvas(this.smallBitmap);
    			this.blurredBitmap = Bitmap.createBitmap(this.smallBitmap.getWidth(), this.smallBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    		}

            this.smallBitmap.eraseColor(Color.TRANSPARENT);
            this.blurredBitmap.eraseColor(Color.WHITE);
            Matrix scaleMatrix = new Matrix();
            Matrix scaleBackMatrix = new Matrix();
            RectF smallRect = new RectF(0.0F, 0.0F, (float)this.smallBitmap.getWidth(), (float)this.smallBitmap.getHeight());
            scaleMatrix.setRectToRect(this.imageBounds, smallRect, Matrix.ScaleToFit.FILL);
            scaleBackMatrix.setRectToRect(smallRect, this.imageBounds, Matrix.ScaleToFit.FILL);
            this.shadowPaint.setStrokeWidth(1.6F * this.shadowSize);
            this.drawContent(this.smallCanvas, new Rect(0, 0, (int)smallRect.right, (int)smallRect.bottom), scaleMatrix);
            this.blurredBitmap.eraseColor(Color.WHITE);
            // The radius is in small-bitmap pixels, so once drawn back up the blur spans about 1 /
            // 0.3 times as many view pixels.
            this.blur(this.smallBitmap, this.blurredBitmap, this.shadowSize);
            canvas.drawBitmap(this.blurredBitmap, scaleBackMatrix, this.drawablePaint);
    	}
    }

    public void setInnerShadowSize(int size) {
        this.shadowSize = size;
        this.invalidate();
    }

    private void recycleBitmaps() {
        if(this.smallBitmap != null) {
            this.smallBitmap.recycle();
        }

        if(this.blurredBitmap != null) {
            this.blurredBitmap.recycle();
        }

        this.blurredBitmap = null;
        this.smallBitmap = null;
    }

	protected void setMinScale(boolean rebuild) {
		Matrix m = new Matrix();
		m.postRotate(-this.rotationDegrees, (this.width / 2), (this.height / 2));
		Path mainPath;
		if (this.rotationDegrees == 0.0F) {
			displayRect.set(0.0F, 0.0F, (float)this.width, (float)this.height);
			m.mapRect(this.displayRect);
		} else {
			if (this.contourPath == null || rebuild) {
				mainPath = getMainPath();
				PathMeasure pathMeasure = new PathMeasure(mainPath, false);
				contourPath = new Path();
				// Samples every contour of the subclass path at steps of one unit of length, so
				// longer outlines give more points.
				do {
					float pathLength = pathMeasure.getLength();
					float[] pos = new float[2];
					for (float i = 0f; i < pathLength; i += 1) {
						pathMeasure.getPosTan(i, pos, null);
						if (i == 0) {
							contourPath.moveTo(pos[0], pos[1]);
						} else {
							contourPath.lineTo(pos[0], pos[1]);
						}
					}
				} while (pathMeasure.nextContour());
			}

			contourPath.computeBounds(displayRect, true);
			// preTranslate runs before the rotation: the contour is shifted so its bounds start at
			// 0, 0, then rotated back; the bounds of that result are the region to cover.
			m.preTranslate(-displayRect.left, -displayRect.top);

			mainPath = new Path();
			contourPath.transform(m, mainPath);
			mainPath.computeBounds(this.displayRect, true);
		}

		// Cover scale: a 120 by 80 region and a 600 by 300 image give 0.2, whose height 60 falls
		// short of 80, so 80 / 300 ≈ 0.267 is used.
		this.minScale = this.displayRect.width() / (float) this.imageWidth;
		if (this.minScale * this.imageHeight < this.displayRect.height()) {
			this.minScale = this.displayRect.height() / (float) this.imageHeight;
		}
		scaleAt(1, width / 2, height / 2, false);
	}

    protected float getScale() {
        // Length of the matrix's first column, so zoom is recovered under rotation and flips:
        // scale 2 rotated 90 degrees has scaleX 0 and skewY 2, giving 2.
        float[] val = new float[9];
        this.matrix.getValues(val);
        float scaleX = val[0];
        float skewY = val[3];
        return (float)Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

	public float getTranslateX() {
		return getMatrixValue(matrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getMatrixValue(matrix, Matrix.MTRANS_Y);
	}

	protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(this.matrixValues);
        return this.matrixValues[valueIndex];
    }
    public boolean onTouch(View v, MotionEvent ev) {
        // super.onTouchEvent is ImageView's handler, so this path bypasses handleTouch.
        return super.onTouchEvent(ev);
    }
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchEnabled) {
			this.handleTouch(ev);
		}
		// Returning false on ACTION_DOWN tells the framework this view does not consume the
		// gesture, so it dispatches no later events of that gesture here.
		return false;
	}

	public void restoreScale() {
		// Unless the user has pinched, the scale is clamped to its bounds pivoting on the view
		// origin; a placeholder is clamped again about the cell centre.
		if(!this.isScaled) {
			this.scaleAt(1.0F, this.width / 2, this.height / 2, true);
		}
		if (!this.hasImage) {
			this.scaleAt(1.0F, this.width / 2, this.height / 2, false);
		}
	}

    public void handleTouch(MotionEvent ev) {
    	if (this.hasImage) {
            int fingers = ev.getPointerCount();
            switch(ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
				// Two or more fingers start a pinch: the span is stored and single-finger panning
				// stays blocked until isMultiTouch clears.
				case MotionEvent.ACTION_POINTER_2_DOWN: {
                    if(fingers >= 2) {
                        this.previousSpan = this.distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
                        this.isMultiTouch = true;
                        this.isScaled = true;
                        return;
                    }

                    this.lastTouchX = (int)ev.getX();
                    this.lastTouchY = (int)ev.getY();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(fingers >= 2 && this.isMultiTouch) {
                        float span = this.distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
                        // Span change relative to the cell diagonal, squared: a 300 by 400 cell
                        // has diagonal 500, so fingers spreading by 50 give 1.1 squared = 1.21.
                        float scaleDiff = (span - this.previousSpan) / this.getDiagonal();
                        this.previousSpan = span;
                        float scale = 1.0F + scaleDiff;
                        this.scaleAt(scale * scale, this.width / 2, this.height / 2, false);
                        this.isScaled = true;
                        this.constrainMatrix();
                    } else if(!this.isMultiTouch) {
                        int diffX = this.lastTouchX - (int)ev.getX();
                        int diffY = this.lastTouchY - (int)ev.getY();
                        this.lastTouchX = (int)ev.getX();
                        this.lastTouchY = (int)ev.getY();
                        this.matrix.postTranslate(-diffX, -diffY);
                        this.constrainMatrix();
                    }
                    return;
                default:
                    return;
            }
            // During ACTION_POINTER_UP the lifting finger still counts, so lifting one of two
            // fingers keeps the pinch flag; it clears on ACTION_UP or a single-finger down.
            if (ev.getPointerCount() <= 1) {
                this.isMultiTouch = false;
            }
        }
    }
}
