/*
 * Sizes an image view to its drawable's aspect ratio along the width, the height, or both, as
 * picked by a bit-flag attribute. The constructor reads the styled attributes once into final
 * fields. onMeasure first may shrink the space it has to a fraction of a named ancestor's size. It
 * then works out an exact size from the drawable's intrinsic dimensions and passes exact specs to
 * ImageView's own measuring. With no drawable, no intrinsic size on the needed side, or no flag
 * set, the incoming specs pass through unchanged.
 */
package com.talmefen.Hi2Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width, its height, or both to its drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitHeightToAspect;
    private final boolean fitWidthToAspect;
    /**
     * Both default to 1.0; while both stay 1.0, the ancestor lookup in onMeasure is skipped even
     * if ratioParent is set.
     */
    private final double widthRatio, heightRatio;
    /**
     * -1 means no ancestor is named; otherwise it is matched against each parent's view id.
     */
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once all values are read, which the constructor does
        // after reading the last one.
        final TypedArray args = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 keeps the given width and derives the height; bit 2 keeps the height and derives
        // the width; a value of 3 sets both, which fits the drawable inside both limits.
        fitWidthToAspect = (args.getInt(R.styleable.AspectRatioImageView_fitToAspect, 0) & 1) == 1;
        fitHeightToAspect = (args.getInt(R.styleable.AspectRatioImageView_fitToAspect, 0) & 2) == 2;
        ratioParentId = args.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = args.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = args.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        args.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);

        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the limits before fitting and added back to the result, so the
        // drawable content, not the padded box, keeps the ratio.
        final int pWidth = getPaddingLeft() + getPaddingRight();
        final int pHeight = getPaddingTop() + getPaddingBottom();

        double specWidth = wSize - pWidth;
        double specHeight = hSize - pHeight;

        int w, h;
        final double maxScale = 1.0;
        double unscaledWidth, scaledWidth;
        double unscaledHeight, scaledHeight;
        double scale = maxScale;
        
        // The walk stops at the first parent with the matching id; if none matches, the limits
        // stay as given.
        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = getParent();
            while (parent != null) {
                View parentView = (View)parent;
                if (parentView.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams(); 
                    if (layoutParams != null) {
                        // A fixed pixel layout size wins; otherwise the ancestor's last measured
                        // size is used.
                        unscaledWidth = layoutParams.width > 0 ?
                                layoutParams.width : parentView.getMeasuredWidth();
                        scaledWidth = (unscaledWidth * widthRatio) - pWidth;
                        if (layoutParams.height > 0) {
                            unscaledHeight = layoutParams.height;
                            scaledHeight = (unscaledHeight * heightRatio) - pHeight;
                        } else {
                            unscaledHeight = parentView.getMeasuredHeight();
                            scaledHeight = (unscaledHeight * heightRatio) - pHeight;
                        }
                        // The ancestor only ever tightens a limit. For example, a 1000 px ancestor
                        // with widthRatio 0.5 and 20 px of padding caps specWidth at 480, and a
                        // result of zero or less is ignored.
                        if ((scaledWidth > 0) && (specWidth > scaledWidth)) {
                            specWidth = scaledWidth;
                        }
                        if ((scaledHeight > 0) && (specHeight > scaledHeight)) {
                            specHeight = scaledHeight;
                        }
                    }
                    break;
                } else {
                    parent = parentView.getParent();
                }
            }
        }
        
        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidthToAspect && fitHeightToAspect) {
                unscaledWidth = d.getIntrinsicWidth();
                unscaledHeight = d.getIntrinsicHeight();
                // A drawable reporting no intrinsic size cannot give a ratio, so plain ImageView
                // measuring is used.
                if ((unscaledWidth <= 0) || (unscaledHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The smaller scale keeps the drawable within both limits. For example,
                    // 300x200 available for a 100x50 drawable gives scales 3 and 4; 3 wins, so the
                    // view is 300x150 plus padding. An unspecified spec, as inside a scrolling
                    // container, sets no limit; with neither side limited, the drawable keeps its
                    // own size.
                    scale = Math.min(
                            (wMode == MeasureSpec.UNSPECIFIED) ?
                                    Double.POSITIVE_INFINITY : Math.abs(specWidth / unscaledWidth),
                            (hMode == MeasureSpec.UNSPECIFIED) ?
                                    Double.POSITIVE_INFINITY : Math.abs(specHeight / unscaledHeight));
                    // The scale is infinite only when both specs are unspecified.
                    if (Double.isInfinite(scale)) {
                        scale = maxScale;
                    }
                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 150.6 becomes
                    // 151.
                    w = (int)((unscaledWidth * scale) + 0.5) + pWidth;
                    h = (int)((unscaledHeight * scale) + 0.5) + pHeight;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                    );
                }
            } else if (fitWidthToAspect) {
                scale = maxScale;
                unscaledWidth = d.getIntrinsicWidth();
                if (unscaledWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    unscaledHeight = d.getIntrinsicHeight();
                    // An unspecified width leaves the drawable its own width.
                    if (wMode == MeasureSpec.UNSPECIFIED) {
                        specWidth = unscaledWidth;
                    }
                    // The width spec is passed on as given and only the height is fixed. For
                    // example, a 400 px width, no padding and a 200x100 drawable give a height of
                    // 200.
                    h = (int)(((specWidth * unscaledHeight / unscaledWidth) * scale) + 0.5) + pHeight;
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                    );
                }
            } else if (fitHeightToAspect) {
                scale = maxScale;
                unscaledHeight = d.getIntrinsicHeight();
                if (unscaledHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    unscaledWidth = d.getIntrinsicWidth();
                    // An unspecified height leaves the drawable its own height.
                    if (hMode == MeasureSpec.UNSPECIFIED) {
                        specHeight = unscaledHeight;
                    }
                    // This mirrors the width case: a 300 px height, no padding and a 200x100
                    // drawable give a width of 600.
                    w = (int)(((specHeight * unscaledWidth / unscaledHeight) * scale) + 0.5) + pWidth;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                }
            } else {
                // With no fit bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
