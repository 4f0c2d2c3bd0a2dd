/*
 * Plays video with a MediaPlayer into a display child and adds a progress bar and a glow control.
 * initialize sizes the layout from height and aspectRatio, adds the three children, creates a
 * looping player and points its output at the display's SurfaceTexture. update keeps that surface
 * attached and moves the progress bar while playing, and clicks on the bar seek through
 * seekToFraction. OnStateChange hears of prepare and completion, and release frees the player and
 * the surface.
 */
package in.bravebex.common.controls;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;

public class PlayerControl extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, OnControlClick {

    private static String TAG = PlayerControl.class.getCanonicalName();
    /**
     * Mode 2 is handled apart: the display keeps its default pivot, progress and glow stay hidden,
     * and the display may take a DisplayParentProvider.
     */
    private int layoutMode;
    protected MediaPlayer mediaPlayer;
    private float aspectRatio;
    private PlayerDisplayControl displayControl;
    private ProgressControl progressControl;
    private GlowingControl glowControl;
    private OnStateChange stateListener;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean autoPlay;
    private boolean progressEnabled;
    private boolean glowEnabled;
    private boolean useParentProvider;
    private int textureId;

    protected PlayerControl() {
        super(null);
    }

    /**
     * The body runs once; after the first call surfaceTexture is set and later calls do nothing.
     */
    private void updateSurface(){
        if (surfaceTexture == null) {
            HLog.debug("fftf", "updateSurface()");
            surfaceTexture = displayControl.getSurfaceTexture();
            mediaPlayer.setSurface(surface = new Surface(surfaceTexture));
        }
    }

    public void seekToFraction(double fraction) {
        try {
            if (mediaPlayer != null) {
                int dur = mediaPlayer.getDuration();
                if (dur > 0) {
                    // A fraction of the duration in ms, so 0.25 of 120000 seeks to 30000; a
                    // non-positive duration skips the seek, and player exceptions are only
                    // printed.
                    int position = (int) (dur * fraction);
                    mediaPlayer.seekTo(position);
                    // The bar is set right away instead of waiting for the next update.
                    progressControl.setProgress(position, dur);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(long delta) {
        super.update(delta);

        if (mediaPlayer != null) {
            updateSurface();
            // Progress moves only while playing, so a paused video keeps its last value.
            if (mediaPlayer.isPlaying()) {
                progressControl.setProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Width follows height: height 9 with aspect ratio 16/9 gives width 16.
        setWidth(getHeight() * aspectRatio);
        displayControl = new PlayerDisplayControl();
        displayControl.setSize(getWidth(), getHeight());
        displayControl.setShape(layoutMode);
        displayControl.setPriority(-100);
        if (layoutMode != 2) displayControl.setPivot(0.5f, 0.5f);
        addChild(displayControl);

        if (layoutMode == 2 && useParentProvider) {
            displayControl.setParentProvider(new DisplayParentProvider(this));
        }

        progressControl = new ProgressControl(this.getResourcesManager());
        progressControl.setSize(15, 2);
        progressControl.setPivot(0.5f, 0.5f);
        progressControl.setPosZ(-0.2f);
        progressControl.setPriority(10);
        // Placed 2.5 units past the display's bottom edge and at z -0.2, while the glow sits at z
        // 0.2.
        progressControl.setPosY(displayControl.getBottom() + 2.5f);
        progressControl.setOnClickListener(this);
        progressControl.setShown(layoutMode != 2 && progressEnabled);
        addChild(progressControl);

        glowControl = new GlowingControl();
        glowControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowControl.setPivot(0.5f, 0.5f);
        glowControl.setPriority(-200);
        glowControl.setBloomSize(2.25f, 0.1f);
        glowControl.setPosZ(0.2f);
        glowControl.setShown(layoutMode != 2 && glowEnabled);
        addChild(glowControl);

        mediaPlayer = new MediaPlayer();
        // Looping is set here, and the prepared and completion callbacks come back to this
        // control.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        updateSurface();
    }

    @Override
    public void onClick(Control control) {
        if (control == progressControl) {
            double position = progressControl.getPosition();
            // A negative position from the bar is ignored.
            if (position >= 0) {
                seekToFraction(position);
            }
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // The player is reset, then released and nulled, so update and seekToFraction skip it
            // afterward.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.release();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (progressControl != null) {
            // Passing progress 0 of 1 sets the bar back to zero.
            progressControl.setProgress(0, 1);
        }
        if (stateListener != null) {
            stateListener.onStateChanged();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Playback starts and pauses at once when autoPlay is false; the listener is told in
            // either case.
            mediaPlayer.start();
            if (!autoPlay) {
                mediaPlayer.pause();
            }
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnStateChange {
        void onStateChanged();
    }

    /**
     * Forwards animation requests to the player's own parent provider and gives the display the
     * player's alpha, so it fades along with the player.
     */
    static class DisplayParentProvider extends ParentProvider {
        PlayerControl playerControl;

        DisplayParentProvider(PlayerControl playerControl) {
            this.playerControl = playerControl;
        }

        @Override
        public Animation startAnimation(Animation animation, Entity entity, String name, Interpolator interpolator) {
            return playerControl.parentProvider.startAnimation(animation, entity, name, interpolator);
        }

        @Override
        public float getAlpha() {
            return playerControl.getAlpha();
        }
    }
}
