/*
 * Inflates a label and an icon into this ConstraintLayout and fills them from the text, textStyle
 * and drawableSrc XML attributes. The constructors chain to the three-argument one, which reads
 * attributes into fields before initView applies them to the children. Setters update both field
 * and child, then request a redraw and relayout.
 */
package gg.ralvolin.billing.service.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gg.ralvolin.billing.service.R;

public class TextViewDrawable extends ConstraintLayout {

    public View inflate;
    public ImageView iv_icon;
    public TextView tv_text;
    public EditText et_quantity;

    private String text;

    /**
     * Never read from XML: textColor and textSize getters return 0 until their setters run,
     * whatever the layout sets.
     */
    private int textColor;

    private float textSize;
    private final int textStyle;
    private StateListDrawable drawableSrc;

    /**
     * Passing null attributes means every styled attribute read falls back to its default: null
     * text, style 0 and no drawable.
     */
    public TextViewDrawable(Context context) {
        this(context, null);
    }

    public TextViewDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.TextViewDrawable, 0, 0);
        try {
            text = attributes.getString(R.styleable.TextViewDrawable_text);
            // textStyle is final, so it must be assigned here. Typeface.BOLD makes the label bold,
            // and any other value keeps the default typeface.
            textStyle = attributes.getInt(R.styleable.TextViewDrawable_textStyle, 0);
            // The cast throws ClassCastException if the attribute names a drawable other than a
            // StateListDrawable; the finally block still recycles the TypedArray.
            drawableSrc = (StateListDrawable) attributes.getDrawable(R.styleable.TextViewDrawable_drawableSrc);
        } finally {
            attributes.recycle();
        }

        // Runs after the attribute reads because initView applies those fields to the children.
        initView();
    }

    private void initView() {
        // With attachToRoot true, inflate returns this layout, so the lookups below search its
        // newly added children.
        inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_textview_drawable, this, true);

        tv_text = inflate.findViewById(R.id.tv_text);
        tv_text.setText(text);
        if (textStyle == Typeface.BOLD) {
            tv_text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        iv_icon = inflate.findViewById(R.id.iv_icon);
        iv_icon.setImageDrawable(drawableSrc);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        tv_text.setText(text);
        invalidate();
        requestLayout();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        tv_text.setTextColor(textColor);
        invalidate();
        requestLayout();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        tv_text.setTextSize(textSize);
        invalidate();
        requestLayout();
    }

    public StateListDrawable getDrawableSrc() {
        return drawableSrc;
    }

    public void setDrawableSrc(StateListDrawable drawableSrc) {
        this.drawableSrc = drawableSrc;
        iv_icon.setImageDrawable(drawableSrc);
        invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Label and icon get the same event as this layout; the return value comes from the
        // layout's own handling.
        tv_text.dispatchTouchEvent(event);
        iv_icon.dispatchTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
