/*
 * Paints a rating bar from two drawables sharing one centered box, with the filled drawable
 * covering the left fraction of the box given by the score and the normal drawable covering the
 * rest. onSizeChanged computes the box and sets both drawables' bounds, setScore stores the
 * fraction and requests a redraw, and onDraw clips each drawable to its side.
 */
package in.bravebex.market.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import in.bravebex.market.R;

public class RatingView extends View {

    private Drawable normalDrawable;
    private Drawable filledDrawable;
    private Rect bounds = new Rect();
    private double score = 0.0;

    public RatingView(Context context) {
        super(context);
        loadDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawables(context);
    }

    private void loadDrawables(Context context) {
        final Resources resources = context.getResources();
        normalDrawable = resources.getDrawable(R.drawable.rating_normal);
        filledDrawable = resources.getDrawable(R.drawable.rating_filled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has given the box a nonempty area.
        if(!bounds.isEmpty()) {
            // Scores at or below 0 show only the normal drawable, and scores at or above 1 show
            // only the filled one.
            if (score <= 0.0) {
                normalDrawable.draw(canvas);
            } else if (score >= 1.0) {
                filledDrawable.draw(canvas);
            } else {
                // Filled part on the left of the border, normal part on the right
                final int partWidth = (int)(bounds.width() * score);
                // Example: a box 100 wide starting at x=10 with score 0.37 gives partWidth 37,
                // truncated toward zero, and border 47.
                final int border = bounds.left + partWidth;
                // Saving and restoring around each clip keeps the first clip from narrowing the
                // second region.
                canvas.save();
                canvas.clipRect(bounds.left, bounds.top, border, bounds.bottom);
                filledDrawable.draw(canvas);
                canvas.restore();

                canvas.save();
                canvas.clipRect(border, bounds.top, bounds.right, bounds.bottom);
                normalDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w=220, h=40 and no padding give min(44, 40)=40, so left=10, top=0, and the box
        // spans 10..210 by 0..40.
        final int starSize = Math.min((w - getPaddingLeft() - getPaddingRight()) / 5, h - getPaddingTop() - getPaddingBottom());
        final int top = (h - starSize) / 2;
        final int left = (w - starSize * 5) / 2;
        // The equal insets on opposite sides keep the box centered; padding changes only its size.
        bounds.set(left, top, w - left, h - top);
        filledDrawable.setBounds(bounds);
        normalDrawable.setBounds(bounds);
    }

    /**
     * Expects a fraction where 1.0 means fully filled.
     */
    public void setScore(double value) {
        score = value;
        invalidate();
    }
}
