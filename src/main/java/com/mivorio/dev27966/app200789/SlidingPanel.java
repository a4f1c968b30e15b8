package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Always overwritten in the constructor; 300 matches the default used there when the attribute
     * is absent.
     */
    private int duration = 300; //the duration of the animation
    private boolean expanded = false; //the current state of the panel
    private Animation animation = null; //the animation you want to use to show and hide the panel

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        //get the attributes specified in attrs.xml using the name we included
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        //get the duration, or default to 300ms if not set
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        //release the TypedArray so that it can be reused.
        typedArray.recycle();
        // Loaded once per panel and reused for every show or hide.
        animation = AnimationUtils.loadAnimation(context,R.anim.sliding_panel);
    }

    /**
     * Carries one int through a Parcel. The constructor must read in the same order writeToParcel
     * writes: parent state first, then savedValue.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }

        /**
         * The framework needs this CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };
}
