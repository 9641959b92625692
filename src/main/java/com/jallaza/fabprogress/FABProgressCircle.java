package com.jallaza.fabprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jallaza.fabprogress.listeners.FABProgressListener;

/**
 * Wraps the FloatingActionButton declared inside it with an indeterminate progress ring.
 */
public class FABProgressCircle extends FrameLayout {

    private final ProgressBar ring;
    private FABProgressListener listener;

    public FABProgressCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FABProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ring = new ProgressBar(context);
        ring.setVisibility(View.GONE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ring sits behind the FAB; the margin leaves it visible around the button.
        int margin = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 1; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp.setMargins(margin, margin, margin, margin);
        }
    }

    public void attachListener(FABProgressListener listener) {
        this.listener = listener;
    }

    public void show() {
        ring.animate().cancel();
        ring.setAlpha(1f);
        ring.setVisibility(View.VISIBLE);
    }

    public void hide() {
        ring.animate().cancel();
        ring.setVisibility(View.GONE);
    }

    /**
     * Fades the ring out, then hides it and tells the listener. hide() before the end cancels it.
     */
    public void beginFinalAnimation() {
        ring.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                ring.setVisibility(View.GONE);
                if (listener != null) listener.onFABProgressAnimationEnd();
            }
        });
    }
}
