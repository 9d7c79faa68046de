/*
 * An ImageView that tints its drawable with a color filter drawn from a ColorStateList, which
 * comes from the tintColors attribute or from setTint. The color used is the list's entry for the
 * current drawable state, with 0 when no state matches, blended with a PorterDuff mode that
 * defaults to SRC_IN. When the view's state changes and the list is stateful, the filter is
 * recomputed so each state shows its own color.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // The fallback 0 is a fully transparent color, so with SRC_IN an unmatched state makes
            // the drawable invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // If a resource lookup throws NotFoundException, the catch swallows it and tintList stays
        // unassigned, so no tint is applied.
        try {
            // A null context skips attribute reading entirely, which leaves the view untinted.
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // Reads tintColors as a resource id first so AppCompatResources can resolve
                // color-state-list resources. If there is no id, it falls back to a plain color
                // value.
                int tintId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                if (tintId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColors);
                }

                a.recycle();

                // The tint is applied once here because drawableStateChanged only reapplies it for
                // stateful lists.
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * A null tint clears the color filter; the mode is still stored for later.
     */
    public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0),
                    tintMode);
            // Forces a redraw so the new filter shows at once.
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has one color for every state, so there is no need to
        // recompute it.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
