/*
 * Renders a fixed 800 by 600 web page into an external Surface instead of the view's own canvas,
 * draws a cursor bitmap on top, and scrolls the page when that cursor nears an edge. setCursor
 * maps a direction vector to pixels, posts an edge check that may start a short scroll animation,
 * and requests a redraw unless a scroll is animating; onDraw then copies the page and cursor to
 * the Surface. The animating flag is shared by both scroll methods, so a new scroll is ignored
 * while one runs. Text for a focused page input and the focus callback pass through the
 * JSWebClient and JSInterface created in initialize.
 */
package in.bravebex.common.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;
import in.bravebex.common.components.IWebBrowserPageListener;
import in.bravebex.common.framework.IEmptyAction;

public class CustomWebView extends WebView {

    /**
     * Target of all drawing in onDraw; while it is null nothing is drawn anywhere.
     */
    private Surface surface = null;
    /**
     * (-1, -1) means no cursor; onDraw skips the cursor for exactly this value.
     */
    private PointF cursorPosition = new PointF(-1, -1);
    private Paint paint = null;
    private Bitmap cursorBitmap = null;
    /**
     * Bound to the looper of the thread that builds the view, so the edge check posted by
     * setCursor runs on that thread.
     */
    private Handler handler = new Handler();
    private JSWebClient jsWebClient;
    private JSInterface jsInterface;
    /**
     * True from the start of a scroll animation until it ends or is cancelled; it blocks further
     * scrolls and the redraw in setCursor, and turns on the red dot in onDraw.
     */
    private boolean animating = false;

    private IWebBrowserPageListener pageListener = null;

    private View childView = null;
    private Activity activity = null;

    /**
     * Still null when initialize runs from the constructor, so the delegate only takes effect
     * through setWebViewListener.
     */
    private WebViewClient externalWebClient = null;

    public CustomWebView(Context context) {
        super(context);
        initialize(context);
    }

    public void setWebBrowserPageListener(IWebBrowserPageListener listener) {
        pageListener = listener;
        // Replaces the chrome client made in initialize, which was built with the listener still
        // null.
        setWebChromeClient(new BraveBexChromeClient(listener));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(Context context) {

        // The context must be an Activity, since setTextForFocused needs runOnUiThread; any other
        // context makes this cast throw ClassCastException.
        activity = (Activity) context;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setInitialScale(100);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        setWebChromeClient(new BraveBexChromeClient(pageListener));

        jsWebClient = new JSWebClient();
        jsWebClient.setDelegate(externalWebClient);

        setWebViewClient(jsWebClient);

        // Matches the fixed size in onMeasure and the scaling in setCursor.
        setLayoutParams(new ViewGroup.LayoutParams(800, 600));

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        jsInterface = new JSInterface();

        // The injected script from JSWebClient calls onInputFocus through this exact name, so the
        // two must stay in step.
        addJavascriptInterface(jsInterface, "AndroidBraveBex");

        cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.browser_cursor);
        paint = new Paint();
        // The red fill is seen in the dot drawn while animating; drawBitmap also receives this
        // paint.
        paint.setColor(Color.RED);

        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void addView(View child) {
        // Only the latest added child is tracked; removing it clears the reference, removing any
        // other child leaves it.
        childView = child;
        super.addView(child);
    }

    @Override
    public void removeView(View view) {
        if (view == childView)
            childView = null;
        super.removeView(view);
    }

    public void setWebViewListener(WebViewClient webViewClient) {
        externalWebClient = webViewClient;
        if (jsWebClient != null)
            jsWebClient.setDelegate(externalWebClient);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * loadUrl on a WebView belongs on the UI thread, so the injection is posted there and callers
     * may use any thread.
     */
    public void setTextForFocused(final String text) {
        final CustomWebView webView = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jsWebClient.setFocusedInputText(webView, text);
            }
        });
    }

    public void setOnTextFocusCallback(IEmptyAction action) {
        jsInterface.setAction(action);
    }

    public void setCursor(Vector3d direction) {
        // A null direction, or one with x and y both zero, hides the cursor and skips edge
        // scrolling.
        if (direction == null || (direction.x == 0 && direction.y == 0)) {
            cursorPosition.set(-1, -1);
        } else {
            // A component of 1 maps to the full width or height; for example direction (0.05, 0.5)
            // gives the point (40, 300).
            cursorPosition.x = 800 * (float) direction.x;
            cursorPosition.y = 600 * (float) direction.y;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // edge codes: 1 = near the left/top edge, 2 = near the right/bottom edge
                    if (horizontalEdge == 0) {
                        // Within 80 pixels of either side marks an edge: (40, 300) gets horizontal
                        // code 1 and scrolls 80 pixels left, while y 300 lies inside the 80 to 520
                        // band, so no vertical scroll happens.
                        if (cursorPosition.x < 80)
                            horizontalEdge = 1;
                        else if (cursorPosition.x > 800-80)
                            horizontalEdge = 2;
                    }

                    if (verticalEdge == 0) {
                        if (cursorPosition.y < 80)
                            verticalEdge = 1;
                        else if (cursorPosition.y > 600-80)
                            verticalEdge = 2;
                    }


                    // Vertical goes first; because it sets the shared animating flag when it
                    // starts, the horizontal call right after it then does nothing.
                    switch (verticalEdge) {
                        case 1:
                            scrollVertically(-60);
                            break;
                        case 2:
                            scrollVertically(60);
                            break;
                    }

                    switch (horizontalEdge) {
                        case 1:
                            scrollHorizontally(-80);
                            break;
                        case 2:
                            scrollHorizontally(80);
                            break;
                    }

                    // Cleared after each run so the next posted check decides again from the
                    // cursor position alone.
                    verticalEdge = 0;
                    horizontalEdge = 0;
                }
            });
        }

        // No redraw is requested here while a scroll is animating.
        if (!animating)
            postInvalidate();
    }

    private int horizontalEdge = 0;
    private int verticalEdge = 0;

    public void scrollVertically(final int n) {
        if (!animating) {
            int currentY = getScrollY();
            int newY = currentY + n;

            // The largest offset is content height minus visible height, and newY is clamped to
            // 0..maxY; at offset 0 a step of -60 clamps to 0 and returns without animating.
            int maxY = computeVerticalScrollRange() - computeVerticalScrollExtent();

            newY = Math.max(0, Math.min(maxY, newY));

            if (currentY == newY)
                return;

            // Set before start so a second scroll call made before the animation begins is
            // refused; the listener clears it on end or cancel.
            animating = true;

            // Drives the view's scrollY property from the current to the clamped offset over 50
            // ms.
            ObjectAnimator yAnimation = ObjectAnimator.ofInt(this, "scrollY", currentY, newY);
            yAnimation.setDuration(50);
            yAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            yAnimation.start();
        }
    }

    public void scrollHorizontally(final int n) {
        if (!animating) {
            int currentX = getScrollX();
            int newX = currentX + n;

            // Same clamping as vertical scrolling, with steps of 80 and a longer 400 ms animation,
            // during which every other scroll and the setCursor redraw are blocked.
            int maxX = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

            newX = Math.max(0, Math.min(maxX, newX));

            if (currentX == newX)
                return;

            animating = true;

            ObjectAnimator xAnimation = ObjectAnimator.ofInt(this, "scrollX", currentX, newX);
            xAnimation.setDuration(400);
            xAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            xAnimation.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // All page drawing goes to the Surface; the canvas passed in is never drawn on.
        if (surface != null) {
            try {
                Canvas surfaceCanvas = surface.lockCanvas(null);

                surfaceCanvas.save();
                // WebView draws its content at scroll coordinates, so the canvas is shifted back
                // by the scroll offsets to put the visible area at the surface origin; restore
                // undoes this so the cursor is drawn in view coordinates.
                surfaceCanvas.translate(-computeHorizontalScrollOffset(), -computeVerticalScrollOffset());
                super.onDraw(surfaceCanvas);
                surfaceCanvas.restore();

                // The 10 pixel red dot shows only while animating, and the bitmap's top-left
                // corner sits at the cursor point.
                if (!cursorPosition.equals(-1, -1)) {
                    if (animating)
                        surfaceCanvas.drawCircle(cursorPosition.x, cursorPosition.y, 10, paint);

                    surfaceCanvas.drawBitmap(cursorBitmap, cursorPosition.x, cursorPosition.y, paint);
                }

                surface.unlockCanvasAndPost(surfaceCanvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes 800 by 600, the size assumed by
        // setCursor's scaling and edge checks.
        setMeasuredDimension(800, 600);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
}
