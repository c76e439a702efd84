/*
 * RelativeLayout that draws three vertical and three horizontal white lines over itself. A
 * ViewGroup skips onDraw unless it has a background or drawing is enabled for it.
 */
package com.solronix.finemileagelog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FocusView extends RelativeLayout {

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public FocusView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {

        // A new Paint is made on each draw, and its default stroke width draws hairlines.
        Paint p = new Paint();

        p.setColor(Color.WHITE);

        int w = this.getWidth();
        int h = this.getHeight();

        // Integer division is done before the float conversion, so a width of 301 gives 100.
        float startw = w / 3;
        float starth = h / 3;

        for (int i = 0; i < 3; i++) {

            c.drawLine(startw, 0, startw, h, p);
            // The offset doubles, so for a width of 300 the lines fall at 100, 200 and 400, and
            // the last is outside the view.
            startw += startw;
        }

        for (int i = 0; i < 3; i++) {
            c.drawLine(0, starth, w, starth, p);
            // The same doubling applies here, so a height of 900 gives 300, 600 and 1200.
            starth += starth;
        }


    }

}
