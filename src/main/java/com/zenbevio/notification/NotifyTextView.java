/*
 * Draws text with an outline: onDraw runs TextView's own drawing twice, first as a stroke in one
 * color and then filled in another, while a flag drops the redraw requests that the color changes
 * make.
 */
package com.zenbevio.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * 描边文字：先用描边色画出轮廓，再用填充色画出文字。
 */
public class NotifyTextView extends TextView {

    private final int strokeColor;
    private final int fillColor;
    private boolean drawing;

    public NotifyTextView(Context context, int strokeColor, int fillColor) {
        super(context);
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        setTextColor(fillColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawing = true;
        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width scales with the text size, so 32px text gets a 4px outline.
        paint.setStrokeWidth(getTextSize() / 8);
        setTextColor(strokeColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fillColor);
        super.onDraw(canvas);
        drawing = false;
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }
}
