/*
 * Draws a divider drawable before each RecyclerView item that opts in, and reserves room for it in
 * the item offsets. Both getItemOffsets and onDraw ask shouldDecorate, which lets a view holder
 * implementing Selectable decide and otherwise uses selectedByDefault. Offsets add edgeOffset
 * before the first counted item and after the last item, plus padding and the divider's size
 * before each decorated item past position 0. The divider comes from the theme's listDivider
 * attribute, and orientation picks whether offsets and drawing run on the vertical or horizontal
 * axis.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    // Implemented by view holders that decide for themselves whether they get a divider.
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Its intrinsic height (vertical) or width (horizontal) sets both the space reserved in
     * getItemOffsets and the thickness drawn in onDraw.
     */
    private Drawable divider;
    /**
     * Answer used for view holders that do not implement Selectable.
     */
    private boolean selectedByDefault;
    /**
     * Either LinearLayoutManager.HORIZONTAL or VERTICAL, as enforced by the constructor.
     */
    private int orientation;
    /**
     * When true, edgeOffset goes on position 1 instead of position 0.
     */
    private boolean startPadded;
    /**
     * Extra space before the first counted item and after the last one; starts equal to padding.
     */
    private int edgeOffset;
    /**
     * Added on top of the divider size in front of every decorated item.
     */
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The TypedArray must be recycled once the drawable is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        // Any other orientation throws, after the divider has already been read.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.startPadded = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = padding;
    }

    private boolean shouldDecorate(View view, RecyclerView parent) {
        // A view holder that implements Selectable overrides the default for its own item.
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return selectedByDefault;
    }
    @Override
    public void getItemOffsets(@NonNull Rect outRect, View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        // A child without a known position gets -1 here and so falls into the undecorated branch
        // below.
        int position = parent.getChildLayoutPosition(view);

        // When startPadded, the first item (e.g. a header) gets no leading offset.
        int startPosition = startPadded ? 1 : 0;
        int leadingOffset = 0, trailingOffset = 0;
        // Because this is an else-if, an item that is both the start and the last item gets only
        // the leading offset; for example, with startPadded and two items, position 1 gets
        // edgeOffset before it and nothing after it.
        if (position == startPosition) {
            leadingOffset = edgeOffset;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            trailingOffset = edgeOffset;
        }
        // Position 0 never gets a divider, whatever its holder says.
        if (position <= 0 || !shouldDecorate(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example with padding 16, edgeOffset 16 and a divider 1 pixel high: a decorated
                // last item gets top 17 and bottom 16, and a decorated item at startPosition gets
                // top 33.
                outRect.set(0, leadingOffset + padding + divider.getIntrinsicHeight(), 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + padding + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the parent's width between its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dHeight = divider.getIntrinsicHeight();
            // Starting at child index 1 skips the first attached child, whatever its adapter
            // position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounding the translation makes the divider follow children that are being
                    // animated.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // Drawn just above the child's margin box, inside the space reserved in
                    // getItemOffsets.
                    final int top = child.getTop() - params.topMargin + translationY - dHeight;
                    // The padding and any edge offset reserved above the divider stay as a gap
                    // above it.
                    final int bottom = top + dHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal mirror of the vertical case: the divider spans the parent's height inside
            // its top and bottom padding and sits left of each decorated child.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translationX - dWidth;
                    final int right = left + dWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

    }
}
