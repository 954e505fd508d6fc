// Stand-in for a coach-mark (tutorial tip) library: show() lays a full-window overlay filled
// with the outside colour over the activity's window decor view and puts the tip view in a
// bubble of the given colour (with the given padding) at, below or above the target view or
// target position. While shown, the overlay takes every touch; with setDismissOnTouch(true) a
// touch removes it. Fade in and fade out are plain alpha animations of the overlay. The enter
// and exit motion values and the movable flag are accepted and ignored: the bubble stays where
// it is placed.
package coachmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CoachMarkBuilder {

    private static final int STYLE_CENTRED = 0;
    private static final int STYLE_BELOW = 1;
    private static final int STYLE_ABOVE = 2;

    private final Activity activity;
    private View tipView;
    private int bubbleColor = Color.WHITE;
    private View targetView;
    private int[] targetPosition;
    private int arrowStyle = STYLE_CENTRED;
    private int fadeInDuration;
    private float fadeInFrom = 1f;
    private float fadeInTo = 1f;
    private int fadeOutDuration;
    private float fadeOutFrom = 1f;
    private float fadeOutTo = 1f;
    private boolean dismissOnTouch;
    private int paddingHorizontal;
    private int paddingVertical;
    private int outsideColor = Color.TRANSPARENT;

    public CoachMarkBuilder(Activity activity) {
        this.activity = activity;
    }

    public CoachMarkBuilder setTipView(View view) {
        tipView = view;
        return this;
    }

    public CoachMarkBuilder setBubbleColor(int color) {
        bubbleColor = color;
        return this;
    }

    public CoachMarkBuilder setTargetView(View view) {
        targetView = view;
        return this;
    }

    /**
     * A point in window pixels, xy[0] across and xy[1] down, used when there is no target view.
     */
    public CoachMarkBuilder setTargetPosition(int[] xy) {
        targetPosition = xy;
        return this;
    }

    /**
     * Where the bubble sits: 0 centred on the target, 1 below it, 2 above it.
     */
    public CoachMarkBuilder setArrowStyle(int style) {
        arrowStyle = style;
        return this;
    }

    // Accepted and ignored: the bubble does not move in.
    public CoachMarkBuilder setEnterAnimation(int delay, int duration, float fromX, float toX,
            float fromY, float toY, float extra) {
        return this;
    }

    // Accepted and ignored: the bubble does not move out.
    public CoachMarkBuilder setExitAnimation(int delay, int duration, float toX, float toY) {
        return this;
    }

    public CoachMarkBuilder setFadeIn(int duration, float from, float to) {
        fadeInDuration = duration;
        fadeInFrom = from;
        fadeInTo = to;
        return this;
    }

    public CoachMarkBuilder setFadeOut(int duration, float from, float to) {
        fadeOutDuration = duration;
        fadeOutFrom = from;
        fadeOutTo = to;
        return this;
    }

    public CoachMarkBuilder setDismissOnTouch(boolean dismiss) {
        dismissOnTouch = dismiss;
        return this;
    }

    // Accepted and ignored: the bubble cannot be dragged.
    public CoachMarkBuilder setMovable(boolean movable) {
        return this;
    }

    public CoachMarkBuilder setPadding(int horizontal, int vertical) {
        paddingHorizontal = horizontal;
        paddingVertical = vertical;
        return this;
    }

    public CoachMarkBuilder setOutsideColor(int color) {
        outsideColor = color;
        return this;
    }

    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

        FrameLayout bubble = new FrameLayout(activity);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bubbleColor);
        shape.setCornerRadius(8 * activity.getResources().getDisplayMetrics().density);
        bubble.setBackground(shape);
        bubble.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        bubble.addView(tipView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Overlay overlay = new Overlay(activity, bubble);
        overlay.setBackgroundColor(outsideColor);
        // Clickable, so the overlay consumes every touch while it is shown.
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss(overlay);
                }
            }
        });
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (fadeInDuration > 0) {
            overlay.setAlpha(fadeInFrom);
            overlay.animate().alpha(fadeInTo).setDuration(fadeInDuration);
        }
    }

    private void dismiss(final Overlay overlay) {
        // Once dismissing, the overlay ignores further clicks.
        overlay.setOnClickListener(null);
        if (fadeOutDuration > 0) {
            overlay.setAlpha(fadeOutFrom);
            overlay.animate().alpha(fadeOutTo).setDuration(fadeOutDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeOverlay(overlay);
                }
            });
        } else {
            removeOverlay(overlay);
        }
    }

    private static void removeOverlay(View overlay) {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
    }

    /**
     * Fills the window and places its one child, the bubble, against the target.
     */
    private class Overlay extends FrameLayout {

        private final View bubble;

        Overlay(Context context, View bubble) {
            super(context);
            this.bubble = bubble;
            addView(bubble, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Rect target = targetRect();
            int bubbleWidth = bubble.getMeasuredWidth();
            int bubbleHeight = bubble.getMeasuredHeight();
            int x = target.centerX() - bubbleWidth / 2;
            int y;
            if (arrowStyle == STYLE_BELOW) {
                y = target.bottom;
            } else if (arrowStyle == STYLE_ABOVE) {
                y = target.top - bubbleHeight;
            } else {
                y = target.centerY() - bubbleHeight / 2;
            }
            // Kept inside the overlay.
            x = Math.max(0, Math.min(x, right - left - bubbleWidth));
            y = Math.max(0, Math.min(y, bottom - top - bubbleHeight));
            bubble.layout(x, y, x + bubbleWidth, y + bubbleHeight);
        }

        /**
         * The target in this overlay's coordinates: the target view's bounds, else the target
         * position as an empty rectangle, else the overlay's centre.
         */
        private Rect targetRect() {
            int[] own = new int[2];
            getLocationInWindow(own);
            if (targetView != null) {
                int[] at = new int[2];
                targetView.getLocationInWindow(at);
                int x = at[0] - own[0];
                int y = at[1] - own[1];
                return new Rect(x, y, x + targetView.getWidth(), y + targetView.getHeight());
            }
            if (targetPosition != null) {
                int x = targetPosition[0] - own[0];
                int y = targetPosition[1] - own[1];
                return new Rect(x, y, x, y);
            }
            return new Rect(getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
        }
    }
}
