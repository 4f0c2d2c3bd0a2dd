/*
 * Draws the text as see-through holes in its background. The background and the text are each
 * drawn into their own offscreen bitmap, and the text bitmap is then combined onto the background
 * so its pixels erase it. Both bitmaps are sized from the view and rebuilt on each non-empty size
 * change. The background setters only store the drawable and its bounds for onDraw to use.
 */
package in.bravebex.social.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import in.bravebex.common.utils.HLog;

public class MaskedTextView extends TextView {
    private static final String logTag = MaskedTextView.class.getSimpleName();

    public MaskedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the content cuts its shape out of the background
        maskPaint = new Paint();
        // DST_OUT keeps the destination only where the source is transparent: opaque text pixels
        // remove the background fully, and half-transparent edges remove it partly.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the text, until a background is set and a non-empty size has
        // created the bitmaps.
        if (backgroundDrawable != null && outputBitmap != null && outputCanvas != null) {
            //first draw background onto the cleared output bitmap
            outputCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
            backgroundDrawable.draw(outputCanvas);

            //second draw the parent content onto a separate, cleared bitmap
            contentCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
            super.onDraw(contentCanvas);

            //combine the content with the background using the mask paint
            outputCanvas.drawBitmap(contentBitmap, 0, 0, maskPaint);
            // A null paint copies the result as it is, holes included, so whatever lies behind the
            // view shows through the text.
            canvas.drawBitmap(outputBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        HLog.debug(logTag, "onSizeChanged, w: " + w + " h: " + h);

        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return; // no bitmap has an empty side
        // Create the bitmap and canvas we'll use to draw the masked text later.
        outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outputCanvas = new Canvas(outputBitmap);

        contentBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        contentCanvas = new Canvas(contentBitmap);

        // A drawable set before layout had no size to take, so it gets its bounds here.
        if(backgroundDrawable!=null) {
            backgroundDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        HLog.debug(logTag, "setBackgroundColor: " + color);
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        HLog.debug(logTag, "setBackgroundDrawable: " + drawable);

        // Not passed to the superclass: the drawable is kept only for onDraw.
        backgroundDrawable = drawable;
        if (drawable == null) {
            invalidate();
            return;
        }

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // A ColorDrawable reports -1 for both sides, so the view's current size is used instead,
        // for example 300 by 80 after layout.
        if (w == -1 || h == -1) {
            w = getWidth();
            h = getHeight();
        }

        if(w != 0 && h != 0) {
            backgroundDrawable.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    //DATA
    Bitmap outputBitmap;
    Canvas outputCanvas;

    Paint maskPaint;

    Drawable backgroundDrawable;

    Bitmap contentBitmap;
    Canvas contentCanvas;
}
