/*
 * A LinearLayout that reads a duration from its XML attributes and loads a fade animation when it
 * is built. A listener hides the panel by setting it GONE when an animation ends. A nested
 * BaseSavedState subclass carries a visibility value through a Parcel after the superclass state.
 */
package com.Selbetix.Music.Lamastudio;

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
     * Overwritten in the constructor from the SlidingPanel_duration attribute.
     */
    private int duration = 300;
    private boolean isAnimating = false;

    private Animation fadeAnimation = null;
    /**
     * Setting GONE at the end means a hide animation leaves the panel taking no layout space.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener()
    {
        public final void onAnimationEnd(Animation animation)
        {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation)
        {
        }

        public final void onAnimationStart(Animation animation)
        {
        }
    };

    /**
     * The superclass state is written and read first, so the visibility int must stay after it in
     * both directions.
     */
    static class SavedState
            extends BaseSavedState
    {
        /**
         * Parcelable requires this static CREATOR to rebuild saved states from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator() {
                    public final SlidingPanel.SavedState createFromParcel(Parcel parcel)
                    {
                        return new SlidingPanel.SavedState(parcel);
                    }

                    public final SlidingPanel.SavedState[] newArray(int size)
                    {
                        return new SlidingPanel.SavedState[size];
                    }
                };
        int visibility;

        private SavedState(Parcel parcel)
        {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }

    public SlidingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // No default style attribute or resource is given, so only the XML attributes and the
        // theme supply values.
        final TypedArray attributes = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.SlidingPanel,
                0, 0);

        // Falls back to 300, the same as the field's default, when duration is not set.
        this.duration = attributes.getInt(R.styleable.SlidingPanel_duration,300);
        attributes.recycle();

        // Loaded once here and kept in a field.
        this.fadeAnimation = AnimationUtils.loadAnimation(context,
                com.Selbetix.Music.Lamastudio.R.anim.fade);
    }

}
