package com.dalmetix.wallet.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalmetix.wallet.R;

/**
 * The 6-digit password field: digits only, at most 6, drawn as six boxes with a dot for each
 * digit typed (the digits themselves are never drawn).
 */
public class PasswordInputView extends EditText {

    private static final int LENGTH = 6;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The digits filter goes first, so a pasted "12a3456" keeps six digits.
        setFilters(new InputFilter[]{DigitsKeyListener.getInstance("0123456789"),
                new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setBackgroundColor(0);
        float density = getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(getResources().getColor(R.color.widget_line));
        dotPaint.setColor(getResources().getColor(R.color.widget_text));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The field may be scrolled: draw where the view is.
        canvas.translate(getScrollX(), getScrollY());
        float half = boxPaint.getStrokeWidth() / 2;
        float width = (getWidth() - 2 * half) / LENGTH;
        float height = getHeight() - 2 * half;
        int typed = getText().length();
        for (int i = 0; i < LENGTH; i++) {
            box.set(half + i * width, half, half + (i + 1) * width, half + height);
            canvas.drawRect(box, boxPaint);
            if (i < typed) {
                canvas.drawCircle(box.centerX(), box.centerY(), Math.min(width, height) / 8, dotPaint);
            }
        }
    }
}
