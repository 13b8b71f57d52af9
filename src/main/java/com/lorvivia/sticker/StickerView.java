/*
 * A RelativeLayout that draws one bitmap as a sticker the user can drag, scale and rotate on the
 * editor canvas. It also owns a delete button and a control button, which it adds as siblings in
 * its own parent, so they are not transformed along with it. After each change they are moved to
 * the sticker's transformed corners. Dragging the body translates the sticker. Dragging the
 * control button scales and rotates it about its centre. A quick tap selects it. Selection,
 * z-order and removal go through the shared EditorGlobals.activeConfig.
 */
package com.lorvivia.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.socphotoeff.R;

public class StickerView extends RelativeLayout implements View.OnTouchListener {
    /**
     * active controls the outline and the button visibility. responding gates all touch handling
     * on the body.
     */
    boolean active = true;
    boolean responding = true;
    /**
     * Kept apart from the View's own alpha. The overridden setAlpha only changes this field, and
     * it is applied just to the content paint.
     */
    float alpha = 1;
    protected float shadowAlpha = 1;

    protected final float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * Zero dp, so every inset computed from padding is currently zero.
     */
    protected int padding = (int) (0 * density);
    int buttonSize = (int) (50 * density);


    /**
     * Current uniform view scale, mirrored into setScaleX/setScaleY. Stroke width, corner radius
     * and insets are divided by it so they keep a constant size on screen.
     */
    protected float scale = 1;

    protected Bitmap bitmap;

    /**
     * Layout size in pixels, padding included. drawContent compares the view's real size against
     * it.
     */
    public int contentWidth;
    public int contentHeight;

    private DeleteButton deleteButton;
    private ControlButton controlButton;

    public StickerView(Context context) {
        super(context);

        // Both buttons share one buttonSize-square LayoutParams. Their real positions come later
        // from setX/setY in updateButtons.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        controlButton = new ControlButton(getContext());
        controlButton.setImageResource(R.drawable.image_control_button);
        controlButton.setLayoutParams(params);
        deleteButton = new DeleteButton(getContext());
        deleteButton.setImageResource(R.drawable.image_delete_button);
        deleteButton.setLayoutParams(params);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The buttons are detached from any earlier parent first, because addView throws if the
        // child already has a parent, as it does when the sticker is re-attached.
        ViewGroup layout = (ViewGroup)getParent();
        if (controlButton.getParent() != null) {
            ((ViewGroup)controlButton.getParent()).removeView(controlButton);
        }
        layout.addView(controlButton);

        if (deleteButton.getParent() != null) {
            ((ViewGroup)deleteButton.getParent()).removeView(deleteButton);
        }
        layout.addView(deleteButton);
    }


    public StickerView(Context context, Bitmap bitmap) {
        this(context);


        this.bitmap = bitmap;

        float width = this.bitmap.getWidth();
        float height = this.bitmap.getHeight();
        // Fits the bitmap into the editor size while keeping its aspect ratio. For a 400x200
        // bitmap in a 1000x1000 config, scaleX=2.5 and scaleY=5, so ratio=2.5 and the content is
        // 1000x500.
        float scaleX =  EditorGlobals.activeConfig.width / width;
        float scaleY = EditorGlobals.activeConfig.height / height;
        float ratio = Math.min(scaleX, scaleY);

        contentWidth = (int)(width * ratio) + (padding * 2);

        contentHeight = (int)(height * ratio) + (padding * 2);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.setLayoutParams(params);

        // The sticker starts at half its layout size on screen, through the view scale rather than
        // the layout size.
        this.scale = 0.5f;

        // RelativeLayout skips onDraw by default as a ViewGroup, so drawing has to be enabled
        // explicitly for the bitmap and outline to appear.
        this.setWillNotDraw(false);

        // Provisional value only: each touch-down overwrites posX/posY with getX/getY.
        this.posX = this.getLeft();
        this.posY = this.getTop();

        this.setScaleX(scale);
        this.setScaleY(scale);
    }


    public float getMyAlpha() {
        return alpha;
    }

    public float getShadowAlpha() {
        return shadowAlpha;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * The touch points are in the view's local frame, before its scale and rotation. The delta
     * from the down point is multiplied by scale and rotated by the view's angle to get a
     * parent-space offset, which is added to posX/posY. At scale 0.5 and 90°, a local move of 10
     * px right gives deltaX=5, cos=0, sin=1, so posY grows by 5.
     */
    void translate(float x, float y) {
        float deltaX = (x - downX) * scale;
        float deltaY = (y - downY) * scale;
        float cos = (float) Math.cos(this.getRotation() * Math.PI / 180);
        float sin = (float) Math.sin(this.getRotation() * Math.PI / 180);

        posX += deltaX * cos - deltaY * sin;
        posY += deltaX * sin + deltaY * cos;

        this.setX(posX);
        this.setY(posY);
        updateButtons();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();

        paint.setAlpha((int) (255 * alpha));
        float width = getWidth();
        float height = getHeight();
        drawContent(canvas, paint, width, height);

        paint.setAlpha(255);

        if (active) {
            paint.setColor(0xFF4C4C4C);
            paint.setStyle(Paint.Style.STROKE);
            // The canvas is already scaled by the view, so a 2/scale stroke stays 2 px on screen.
            // At scale 0.5 it is drawn 4 px wide.
            paint.setStrokeWidth(2 / scale);

            float radius = 3 * density / scale;

            float inset = padding / scale;

            canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), radius, radius, paint);

            // Calling this on every draw keeps the buttons on the corners after any scale,
            // rotation or move that caused a redraw.
            updateButtons();
        }
    }

    // Places the delete button at the top-left and the control button at the bottom-right corner
    private void updateButtons() {
        float[] transformedBounds = new float[4];
        // getMatrix holds translation, scale and rotation but not left/top, so the mapped corners
        // are relative to the layout position. getX()-getTranslationX() adds that position back,
        // and half the button size centres each button on its corner. With left=100, top=40, a
        // 200x100 view and an identity matrix, delete goes to (75,15) and control to (275,115).
        getMatrix().mapPoints(transformedBounds, new float[]{0, 0, getWidth(), getHeight()});
        float offsetX = (getX() - getTranslationX()) - (buttonSize / 2);
        float offsetY = (getY() - getTranslationY()) - (buttonSize / 2);
        deleteButton.setX(transformedBounds[0] + offsetX);
        deleteButton.setY(transformedBounds[1] + offsetY);
        controlButton.setX(transformedBounds[2] + offsetX);
        controlButton.setY(transformedBounds[3] + offsetY);
    }

    protected void drawContent(Canvas canvas, Paint paint, float width, float height) {
        // Compares the exact float ratios. If the laid-out aspect differs from the content aspect,
        // this frame only resizes the layout through fitToView and draws no bitmap. When they
        // match, the whole bitmap is stretched into the inset rectangle.
        if (width / contentWidth != height / contentHeight ) {
            fitToView();
        } else if (bitmap != null) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(padding / scale, padding / scale, width - padding / scale, height - padding / scale), paint);
        }
    }

    /**
     * Delegates to RelativeLayout's own touch handling, not to this class's onTouchEvent override.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Notifies the activity first. setActive(true) then records this sticker as selectedSticker
     * and brings it to the front.
     */
    protected void select() {

        EditorGlobals.activeConfig.activity.selectSticker(this);


        setActive(true);
    }

    /**
     * downX/downY hold the last down point in sticker-local coordinates. ControlButton writes them
     * too, in the same local space, for scaleAndRotate.
     */
    private float downX;
    private float downY;
    private float rawDownX;
    private float rawDownY;
    protected float posX, posY;
    private long downTime;
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!responding) {
            // Returning false lets the touch reach the views beneath a sticker that is not
            // responding.
            return false;
        }
        float x = e.getX();
        float y = e.getY();
        switch(e.getAction()) {
            // The down cases fall through into MOVE, so translate runs right after the down point
            // is recorded, with a zero delta.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                posX = getX();
                posY = getY();
                rawDownX=e.getRawX();
                rawDownY=e.getRawY();
                downTime = System.currentTimeMillis();
                downX = x;
                downY = y;
            case MotionEvent.ACTION_MOVE:
                translate(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release within 5 dp on both axes and under 500 ms after the down. At
                // density 3, that is under 15 px. The UP case then falls through to a final
                // translate.
                if (e.getAction() == MotionEvent.ACTION_UP &&
                        Math.abs(rawDownX - e.getRawX()) < (5 * density)
                        && Math.abs(rawDownY - e.getRawY()) < (5 * density)
                        && (System.currentTimeMillis() - downTime < 500)) {
                    EditorGlobals.activeConfig.activity.selectSticker(this);
                    select();
                }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                translate(x, y);
                break;
        }

        return true;
    }

    /**
     * Shrinks or grows the content size by the smaller of the two ratios, so it fits the real view
     * size and keeps its aspect. For content 1000x500 in an 800x500 view, the ratios are 0.8 and
     * 1.0, giving 800x400. The compound *= truncates back to int.
     */
    void fitToView() {
        float width = getWidth();
        float height = getHeight();

        float ratioByWidth = width/contentWidth;
        float ratioByHeight = height/contentHeight;
        float ratio = Math.min(ratioByWidth, ratioByHeight);

        contentWidth *= ratio;

        contentHeight *= ratio;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.setLayoutParams(params);

    }

    /**
     * Both points are in sticker-local space. Scale is multiplied by the ratio of their distances
     * from the centre, and the change in their angles is added to the rotation in degrees. With
     * centre (100,50), a down point at (200,100) and a current point at (300,150), the distance
     * ratio is 2 and the angles are equal: the scale doubles and the rotation is unchanged.
     */
    void scaleAndRotate(float x, float y) {
        // Integer division: an odd width drops the half pixel.
        float centerX = contentWidth / 2;
        float centerY = contentHeight / 2;

        // Angles are taken around the content centre, which the view rotates about.
        double originalAngle = Math.atan2(downY - centerY, downX - centerX);
        double currentAngle = Math.atan2(y - centerY, x - centerX);
        float originalDistance = (float) Math.sqrt(Math.pow(downX - centerX, 2) + Math.pow(downY - centerY, 2));
        float currentDistance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

        // Skips the update when the down point is exactly at the centre, which would divide by
        // zero.
        if (originalDistance != 0) {
            scale = getScaleX() * currentDistance / originalDistance;
            setScaleX(scale);
            setScaleY(scale);
            setRotation((float) (getRotation() + (currentAngle - originalAngle) * 180 / Math.PI));
            invalidate();
        }
        updateButtons();
    }

    public void setActive(boolean active) {
        this.active = active;
        // Deactivating any sticker sets selectedSticker to null, whichever sticker it referenced.
        EditorGlobals.activeConfig.selectedSticker = active ? this : null;

        // Only an activated sticker is raised. The buttons are raised afterwards in every case, so
        // they stay above it.
        if (this.active) {
            EditorGlobals.activeConfig.canvasLayout.bringChildToFront(this);
        }
        deleteButton.bringToFront();
        controlButton.bringToFront();
        controlButton.setVisibility(active ? VISIBLE : GONE);
        deleteButton.setVisibility(active ? VISIBLE : GONE);
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Does not call super, so the View alpha stays 1. The outline is still drawn opaque, because
     * onDraw resets the paint to 255.
     */
    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setResponding(boolean responding) {
        this.responding = responding;
        // A sticker that stops responding is also deselected, which hides its buttons and clears
        // selectedSticker.
        if (!responding) {
            setActive(false);
        }
    }

    public void setShadowAlpha(float alpha) {
        this.shadowAlpha = alpha;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    /**
     * Removes the sticker on release. The down has to be consumed by returning true so that the
     * following UP reaches this view.
     */
    private class DeleteButton extends ImageView {

        public DeleteButton(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // The buttons live in canvasLayout beside the sticker, so each one is removed
                    // separately.
                    EditorGlobals.activeConfig.canvasLayout.removeView(StickerView.this);
                    EditorGlobals.activeConfig.canvasLayout.removeView(StickerView.this.deleteButton);
                    EditorGlobals.activeConfig.canvasLayout.removeView(StickerView.this.controlButton);
                    EditorGlobals.activeConfig.activity.leaveFragment();
                    break;
            }
            return true;
        }
    }

    private class ControlButton extends ImageView {
        /**
         * Reused on every event to hold the inverse of the sticker's matrix.
         */
        Matrix matrix = new Matrix();
        public ControlButton(Context context) {
            super(context);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {

            StickerView.this.getMatrix().invert(matrix);

            // Map the touch point into the sticker's untransformed coordinate space. The sticker's
            // matrix holds its translation but not its left and top, so the point is taken from
            // those.
            float[] point = new float[2];
            matrix.mapPoints(point, new float[]{
                    (getX() + event.getX() - StickerView.this.getX()) + StickerView.this.getTranslationX(),
                    (getY() + event.getY() - StickerView.this.getY() + StickerView.this.getTranslationY())
            });

            float x = point[0];
            float y = point[1];

            // The down cases record the start point and fall into MOVE. ACTION_UP is not handled,
            // so releasing applies no further change.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    posX = x;
                    posY = y;
                    downX = x;
                    downY = y;
                case MotionEvent.ACTION_MOVE:
                    scaleAndRotate(x, y);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    scaleAndRotate(x, y);
                    break;
            }
            return true;
        }
    }
}
