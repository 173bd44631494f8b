/*
 * Inflates a quantity field, a coin label and a spinner icon into this ConstraintLayout and
 * registers itself as touch listener so the label and icon receive touches made on the layout.
 */
package gg.ralvolin.billing.service.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gg.ralvolin.billing.service.R;

public class TwoTextViewDrawable extends ConstraintLayout implements View.OnTouchListener {

    public View inflate;
    public TextView tv_coin;
    public EditText et_quantity;
    public ImageView spinner_icon;

    public TwoTextViewDrawable(Context context) {
        this(context, null);
    }

    public TwoTextViewDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoTextViewDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_two_textview_drawable, this, true);

        et_quantity = inflate.findViewById(R.id.et_quantity);

        tv_coin = inflate.findViewById(R.id.tv_coin);
        spinner_icon = inflate.findViewById(R.id.spinner_icon);
        // Inflating with attachToRoot true returns this layout, so setting the listener on inflate
        // registers it on this view.
        inflate.setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        tv_coin.dispatchTouchEvent(event);
        spinner_icon.dispatchTouchEvent(event);
        // Returning false leaves the event unconsumed so the layout's normal touch handling still
        // runs; the quantity field gets no forwarded copy.
        return false;
    }
}
