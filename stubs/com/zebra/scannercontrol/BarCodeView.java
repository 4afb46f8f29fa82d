// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Draws its data as bars: each bit, high first, is a black bar (1 unit for 0, 2 units for 1) then a 1 unit gap. */
public class BarCodeView extends View {
    private static final int QUIET = 4;
    private final byte[] data;
    private final Paint paint = new Paint();

    public BarCodeView(Context context, byte[] data) {
        super(context);
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    /** Gives the view a box of width x height at (0,0). */
    public void setSize(int width, int height) {
        layout(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, w, h, paint);
        int units = 2 * QUIET;
        for (int i = 0; i < data.length * 8; i++)
            units += bit(i) ? 3 : 2;
        float unit = w >= units ? w / units : (float) w / units;
        float x = (w - units * unit) / 2 + QUIET * unit;
        paint.setColor(Color.BLACK);
        for (int i = 0; i < data.length * 8; i++) {
            float bar = (bit(i) ? 2 : 1) * unit;
            canvas.drawRect(x, 0, x + bar, h, paint);
            x += bar + unit;
        }
    }

    private boolean bit(int i) {
        return (data[i / 8] & (0x80 >> (i % 8))) != 0;
    }
}
