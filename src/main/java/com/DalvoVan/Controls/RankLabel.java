/*
 * Adds an up or down arrow icon next to the text of a text view, chosen by the view's tag. onDraw
 * reads the tag as an integer: 1 means up, 2 means down, and no tag counts as -2. Any positive
 * value reserves 13 dp of right padding. The icon is drawn first, so the text is painted over it.
 */
package com.DalvoVan.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.R;

public class RankLabel extends AppCompatTextView {

    public RankLabel(Context context) {
        super(context);
    }

    public RankLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;

        Drawable up_drawable = getResources().getDrawable(R.drawable.rank_up_ic);
        Drawable down_drawable = getResources().getDrawable(R.drawable.rank_down_ic);

        int status = -2;
        // A tag that is not an integer string makes parseInt throw here, on every draw.
        if (getTag() != null)
            status =  Integer.parseInt(getTag().toString());

        Paint paint = new Paint();
        // This paint has only the view's text size and is used to measure the text width and to
        // draw the icon bitmap.
        paint.setTextSize(getTextSize());

        // Padding changes only when the wanted value differs, since setPadding asks for a new
        // layout.
        if (status > 0) {
            int padding = Math.round(13 * density);
            if (getPaddingRight() != padding) this.setPadding(0, 0, padding, 0);
        }
        else if (getPaddingRight() != 0) this.setPadding(0, 0, 0, 0);

        int text_width = Functions.getTextWidth(getText() != null ? getText().toString() : "", paint);

        if (status == 1)
        {
            Bitmap bmp = ((BitmapDrawable)up_drawable).getBitmap();
            // The icon's left edge is 3 dp left of the text's right end, which assumes the text is
            // centered horizontally; its top is 3 dp above the vertical middle.
            canvas.drawBitmap(bmp, (getWidth() / 2) + (text_width / 2) - (3 * density), (getHeight() / 2) - (3 * density), paint);
        }

        if (status == 2)
        {
            Bitmap bmp = ((BitmapDrawable)down_drawable).getBitmap();
            canvas.drawBitmap(bmp, (getWidth() / 2) + (text_width / 2) - (3 * density), (getHeight() / 2) - (3 * density), paint);
        }

        super.onDraw(canvas);
    }
}
