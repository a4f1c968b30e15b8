/*
 * Image view that resizes itself to keep its drawable's aspect ratio. The constructor reads three
 * things from XML attributes: which sides are fixed, an optional ancestor id, and two ratios.
 * onMeasure takes the content box from the measure specs minus padding, and may shrink that box to
 * a fraction of the ancestor's size. It then replaces one or both specs with EXACTLY sizes derived
 * from the drawable's intrinsic size. With no drawable, no fixed side, or a non-positive intrinsic
 * size, the superclass measures as usual.
 */
package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
    /**
     * Taken from the fixedSide attribute bits; with neither set, the view measures like a plain
     * ImageView.
     */
    private final boolean widthFixed;
    private final boolean heightFixed;
    /**
     * Resource id of the ancestor whose size limits this view; the default -1 turns the limit off.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context) {
        this(context,null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle,0);
        // fixedSide is a bit set: 0x1 fixes the width and 0x2 fixes the height. With both set,
        // the image is fitted inside the available box.
        widthFixed = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 0x1) == 1;
        heightFixed = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 0x2) == 2;
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute must be read before recycle hands the array back for reuse.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content size available inside the padding; it is negative when the padding exceeds the
        // spec size.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Limit the available size to a ratio of the size of the ancestor with the given id
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	
        	ViewParent viewParent = getParent();
        	View parent = viewParent instanceof View ? (View)viewParent : null;
        	while (parent != null) {
        		if (parent.getId() == parentId) {
        			ViewGroup.LayoutParams sizing = parent.getLayoutParams();
        			if (sizing != null) {
                		// An explicit layout size wins over the measured size. Example: layout
                		// width 400, widthRatio 0.5 and horizontal padding 20 give 400*0.5-20 =
                		// 180, so a content width of 280 is cut to 180. A limit of zero or less,
                		// as from an ancestor with no measured size yet, is ignored.
                		double parentWidth = (sizing.width > 0 ? sizing.width : parent.getMeasuredWidth())*widthRatio - paddingWidth;
                		double parentHeight = (sizing.height > 0 ? sizing.height : parent.getMeasuredHeight())*heightRatio - paddingHeight;
                		if (parentWidth > 0 && measuredWidth > parentWidth) measuredWidth = parentWidth;
                		if (parentHeight > 0 && measuredHeight > parentHeight) measuredHeight = parentHeight;
        			}
        			// Only the nearest ancestor with the matching id is used; the walk stops there
        			// even when it has no layout params.
        			break;
        		}
        		viewParent = parent.getParent();
        		parent = viewParent instanceof View ? (View)viewParent : null;
        	}
        	
        }
        
        Drawable d = getDrawable();

        if (d != null) {
            if (widthFixed && heightFixed) {
    	        double intrinsicWidth = d.getIntrinsicWidth();
    	        double intrinsicHeight = d.getIntrinsicHeight();
    	        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
        			// Fits the drawable inside the box. Content 300x200 with a 100x100 drawable
        			// gives factor min(3, 2) = 2, so the result is 200x200 plus padding. Math.abs
        			// keeps the factor non-negative when padding exceeds the spec size.
        			double factor = Math.min(Math.abs(measuredWidth/intrinsicWidth),Math.abs(measuredHeight/intrinsicHeight));
        			// Adding 0.5 before the int cast rounds to the nearest pixel.
        			widthSize = (int)(intrinsicWidth*factor + 0.5) + paddingWidth;
        			heightSize = (int)(intrinsicHeight*factor + 0.5) + paddingHeight;
        			super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        		}
    	        else {
    	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	        }
            }
	        else if (widthFixed) {
		        double intrinsicWidth = d.getIntrinsicWidth();
		        if (intrinsicWidth > 0) {
		        	// The width spec is kept and the height follows the ratio: content width 300
		        	// with a 200x100 drawable gives (int)(0.5 + 300*100/200) = 150, plus vertical
		        	// padding.
		        	heightSize = (int)(0.5 + measuredWidth*d.getIntrinsicHeight()/intrinsicWidth) + paddingHeight;
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	        	}
	        	else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        }
	        else if (heightFixed) {
		        double intrinsicHeight = d.getIntrinsicHeight();
		        if (intrinsicHeight > 0) {
		        	// Mirror of the width case: the height spec is kept and the width is derived
		        	// from it and the intrinsic ratio.
		        	widthSize = (int)(0.5 + measuredHeight*d.getIntrinsicWidth()/intrinsicHeight) + paddingWidth;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	}
	        	else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        }
	        else {
	           	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);        }
    }
}
