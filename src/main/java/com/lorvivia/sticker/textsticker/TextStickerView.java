/*
 * Renders a text sticker by drawing its text, shadow, border and background image itself, with a
 * hidden EditText used only for input and caret placement. The EditText's text is transparent; its
 * watcher copies each change into text, and invalidate() measures the EditText to resize the
 * sticker around it. drawContent puts the text baseline where the EditText's would be, so the
 * caret lines up with the drawn text. Style setters store a value and redraw through
 * invalidate(Rect), which leaves size alone. setFont and setText go through the overridden
 * invalidate(), which measures again.
 */
package com.lorvivia.sticker.textsticker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.socphotoeff.R;
import com.lorvivia.sticker.StickerView;

import java.io.IOException;
import java.lang.reflect.Field;

public class TextStickerView extends StickerView {

    /**
     * Null means the text fill is white by default or a bitmap shader is in use; setTextColor and
     * setTextBitmap each clear the other.
     */
    private Integer textColor;
    private float textAlpha = 1f;
    private EditText editText;
    private String text;
    private Typeface typeface;
    private BitmapShader textShader;
    private int textBackground;

    private Integer borderColor;
    private float borderSize = 0;

    protected Integer shadowColor;
    /**
     * Sign sets the direction: drawContent shifts the shadow by -shadowSize × 8 px in both axes.
     */
    protected float shadowSize = 0;
    private float textBgScale = 1f;

    public TextStickerView(Context context) {
        super(context);
        // The default is a bold system face, also used for the drawing paint.
        typeface = Typeface.create("System", Typeface.BOLD);
        // Starts at 0.51 of full size, applied as the view's X and Y scale.
        scale = 51f / 100f;
        setScaleX(scale);
        setScaleY(scale);

        int defaultBackground = 0;
        // Loads background image number 0 from assets; if it fails, bitmap stays null and no
        // background is drawn.
        String fileName = String.format("images/ground/ground_%d.png", defaultBackground);
        try {
            bitmap = BitmapFactory.decodeStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }

        // View groups skip their own drawing by default; this lets the drawing pass run.
        setWillNotDraw(false);
        // The EditText must exist before setText, because setText calls the overridden
        // invalidate(), which measures it.
        setupEditText(context);
        setText("");
    }

    /**
     * Field initializers run after the superclass constructor, so these use the density value set
     * there; 30 × a density of 2 gives 60 px per side.
     */
    private int horizontalPadding = (int) (30 * density);
    private int verticalPadding = (int) (0 * density);

    private void setupEditText(final Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.setMargins(horizontalPadding, 0, horizontalPadding, 0);
        // Measuring with 0, 0 (UNSPECIFIED) always gives the field its natural text size, ignoring
        // any limit from the parent.
        editText = new EditText(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(0, 0);
            }
        };

        // Text and background are transparent so only the caret shows; drawContent paints the
        // visible text.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setSingleLine(true);
        // Reflection sets a custom caret drawable; if the private field is not found or can't be
        // set, the default caret stays.
        try {
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(editText, R.drawable.edittext_cursor);
        } catch (Exception ignored) {
        }

        // Matches the 120 × density paint size in drawContent, so measured width and caret
        // position fit the drawn text.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 120);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing activates an inactive sticker before its text is updated.
                if (!isActive()) {
                    setActive(true);
                }
                setText(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter ends inline editing and hides the keyboard.
                if ((KeyEvent.KEYCODE_ENTER == keyCode)) {
                    setTextEditMode(false);
                    return true;
                }
                return false;
            }
        });
        this.addView(editText, params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, float width, float height) {
        // The background image is stretched into the bounds inset by padding on each side.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(padding, padding, width - padding, height - padding), paint);
        }
        paint.setTypeface(typeface);
        paint.setTextSize(120 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        if (text != null && text.length() > 0) {
            float posX = width / 2f;
            // Baseline is the EditText's top plus its baseline, so the drawn text sits where the
            // hidden field's text is.
            float posY = editText.getTop() + editText.getBaseline();
            float offsetShadow = (this.shadowSize * 8);
            // The shadow is drawn first so the text covers it, and only when it has both a size
            // and a color.
            if (this.shadowSize != 0 && this.shadowColor != null) {
                paint.setColor(this.shadowColor);
                paint.setAlpha((int) (255f * this.shadowAlpha));
                canvas.drawText(text, posX - offsetShadow, posY - offsetShadow, paint);
            }
            paint.setColor(textColor != null ? textColor : Color.WHITE);
            paint.setAlpha((int) (255f * textAlpha));
            // A bitmap shader overrides the fill color; textBgScale below scales the tiled image
            // about the origin.
            if (textShader != null) {
                if (textBgScale != 1f) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(textBgScale, textBgScale);
                    textShader.setLocalMatrix(matrix);
                }
                paint.setShader(textShader);
            }
            canvas.drawText(text, posX, posY, paint);
            // The shader is cleared after the fill so the border is drawn in plain borderColor.
            paint.setShader(null);
            if (borderSize > 0 && this.borderColor != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderSize);
                paint.setColor(this.borderColor);
                // On hardware-accelerated canvases the outline is drawn as stroked text; otherwise
                // the glyphs become a path that is stroked.
                if (canvas.isHardwareAccelerated()) {
                    canvas.drawText(text, posX, posY, paint);
                } else {
                    Path textPath = new Path();
                    paint.getTextPath(text, 0, text.length(), posX, posY, textPath);
                    canvas.drawPath(textPath, paint);
                }
            }
        }
    }

    /**
     * Inline editing shows the field, focuses it, opens the keyboard and puts the caret at the
     * end; turning it off hides the field and the keyboard. The context must be an Activity.
     */
    public void setTextEditMode(boolean mode) {
        editText.setVisibility(mode ? View.VISIBLE : View.GONE);
        if (mode) {
            editText.requestFocus();
            EditorGlobals.activeConfig.setKeyboardVisible((Activity) getContext(), editText, true);
            editText.setSelection(editText.getText().length());
        } else {
            EditorGlobals.activeConfig.setKeyboardVisible((Activity) getContext(), editText, false);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Deactivating a sticker always closes the keyboard tied to its field.
        if (!active) {
            EditorGlobals.activeConfig.setKeyboardVisible((Activity) getContext(), editText, false);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return text;
    }

    public float getTextAlpha() {
        return textAlpha;
    }

    public int getTextBackground() {
        return textBackground;
    }

    public Integer getShadowColor() {
        return shadowColor;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setShadowSize(float shadowSize) {
        this.shadowSize = shadowSize;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public Integer getTextColor() {
        return textColor;
    }

    public void setFont(Typeface font) {
        this.typeface = font;
        // The EditText gets the same font so its measured size follows the new glyphs; setText
        // then measures and redraws.
        editText.setTypeface(typeface);
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Worked example: measured width 400 with 60 px padding each side gives contentWidth 520;
        // height adds 2 × verticalPadding, which is 0.
        editText.measure(0, 0);
        contentWidth = editText.getMeasuredWidth() + horizontalPadding * 2;
        contentHeight = editText.getMeasuredHeight() + verticalPadding * 2;
        // New layout params are set each time, centering the sticker in its parent at the new
        // content size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        // Stored position is refreshed from the current layout bounds.
        posX = getLeft();
        posY = getTop();
        super.invalidate();
    }

    @Override
    protected void select() {
        super.select();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sticker always reports its content size, whatever the parent's measure spec.
        setMeasuredDimension(contentWidth, contentHeight);
    }

    public void setTextAlpha(float textAlpha) {
        this.textAlpha = textAlpha;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    /**
     * Selects the background by number; a missing asset leaves bitmap null, so no background is
     * drawn.
     */
    public void setTextBackground(int background) {
        this.textBackground = background;
        String fileName = String.format("images/ground/ground_%d.png", background);
        try {
            bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(fileName));
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // A plain color replaces any bitmap fill.
        this.textShader = null;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setTextBitmap(Bitmap bitmap) {
        this.textColor = null;
        // The bitmap tiles in both directions across the text rather than being stretched.
        this.textShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public void setBorderSize(float size) {
        this.borderSize = size;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public float getBorderSize() {
        return borderSize;
    }

    public void setTextBgScale(float scale) {
        this.textBgScale = scale;
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public float getTextBgScale() {
        return textBgScale;
    }
}
