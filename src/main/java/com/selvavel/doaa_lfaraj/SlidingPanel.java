/*
 * A LinearLayout that reads its slide duration from the slideDuration XML attribute and loads the
 * fade animation once, when it is built. It also defines a parcelable saved state that holds one
 * visibility int, and an animation listener that sets the panel to GONE when an animation ends.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Matches the fallback passed to getInt, so the value is 300 whether or not the attribute is
     * set.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // slideDuration is the animation duration; 300 is used when it is unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling hands the array back to the framework, so it must come after every read from
        // it.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Reads the superclass state first and then the visibility int; this order must match
         * writeToParcel exactly, or the fields are misread.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android's Parcelable contract requires this static CREATOR so the framework can rebuild
         * a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so the space it took is freed, not just
            // left blank.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
