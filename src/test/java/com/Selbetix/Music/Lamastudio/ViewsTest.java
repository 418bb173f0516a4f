/*
 * Exercises the custom views under Robolectric: AspectRatioImageView sizing from its drawable and
 * an optional reference ancestor, SlidingPanel attributes, DetachingRecyclerView on detach,
 * SelectiveDividerItemDecoration offsets and drawing, and the Glide setup. Views are built from
 * Robolectric attribute sets and measured with exact specs through measure. Private fields are
 * read by reflection, so renaming duration, fadeAnimation, divider or Glide's decodeFormat breaks
 * these tests. Items is the shared adapter, whose position 2 opts out of dividers.
 * customViewsExample puts the views on one screen and only prints.
 */
package com.Selbetix.Music.Lamastudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The application context; views built with it are attached to no window unless they are added
     * to an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView built from XML attributes, showing a 400x200 drawable. */
    private AspectRatioImageView image(AttributeSet attrs) {
        // The 400x200 drawable gives every view built here a 2:1 ratio to size by.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height) {
        // Both sides are EXACTLY, yet the result reports what the view chose in onMeasure, which
        // can exceed the spec, as the 600x300 case shows.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableCappedByItsReference() {
        // With width fixed, the width stays 300 and the height is 300 × 200 / 400 = 150. With
        // height fixed, the height stays 300 and the width is 300 × 400 / 200 = 600, beyond the
        // spec. With both fixed, the 2:1 shape must fit inside 300x300, and the width binds,
        // giving 300x150.
        assertEquals("300x150", measure(image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "width").build()), 300, 300));
        assertEquals("600x300", measure(image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "height").build()), 300, 300));
        assertEquals("300x150", measure(image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "width|height").build()), 300, 300));

        // A 400x400 ancestor with ratios 0.5 x 0.2 caps the 300x300 area to 200x80.
        AspectRatioImageView capped = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2").build());
        // The reference is found by its id above an intermediate layout, not as the direct parent.
        // It is never measured or laid out, only given 400x400 layout params, and the expected
        // size relies on those.
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        reference.addView(middle);
        middle.addView(capped);
        // The cap is 400 × 0.5 = 200 wide and 400 × 0.2 = 80 tall. A 2:1 drawable inside 200x80 is
        // bound by the height, so it is 80 tall and 160 wide.
        assertEquals("160x80", measure(capped, 300, 300));
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() {
        SlidingPanel unset = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        SlidingPanel set = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // Reads the private field by reflection; without the attribute the panel falls back to
        // 300.
        assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));
        assertEquals(500, (int) ReflectionHelpers.getField(set, "duration"));
        // The constructor already loads the fade, since the panel here is never attached.
        Animation fade = ReflectionHelpers.getField(set, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Items(3));
        activity.setContentView(list);
        // Idling the main looper runs the pending work, so the list is attached to the window
        // before the check.
        shadowOf(getMainLooper()).idle();
        assertTrue(list.isAttachedToWindow());

        // Replacing the content view takes the list off the window, which is what drops its
        // adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    /** Items of 50x50 px; the one at position 2 asks for no divider. */
    static class Items extends RecyclerView.Adapter<Items.Holder> {
        /**
         * Implements Selectable so the decoration can ask each holder whether it wants a divider.
         */
        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
            boolean selectable;

            Holder(View view) {
                super(view);
            }

            @Override
            public boolean isSelectable() {
                return selectable;
            }
        }

        private final int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // Fixed 50x50 layout params; the divider test's positions are computed from these
            // sizes.
            view.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Set on every bind, so a recycled holder takes the value of its new position.
            holder.selectable = position != 2;
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /** A list of four items decorated with a 14x1 px divider, laid out at 480x800. */
    private static RecyclerView list(Context context, SelectiveDividerItemDecoration decoration, int orientation) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        list.setAdapter(new Items(4));
        list.addItemDecoration(decoration);
        // Measuring and laying out at 480x800 makes the RecyclerView create and place its
        // children. Four 50 px items plus their offsets (266 down, 292 across) fit, so all four
        // are children.
        measure(list, 480, 800);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static SelectiveDividerItemDecoration decoration(Context context, int orientation) {
        // listDivider is given in the attribute set, so the divider drawable is chosen here.
        return new SelectiveDividerItemDecoration(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_textfield").build(),
                orientation);
    }

    /** Each child's offsets, then the bounds of the last divider drawn. */
    private static String offsetsAndDivider(Context context, int orientation) {
        SelectiveDividerItemDecoration decoration = decoration(context, orientation);
        RecyclerView list = list(context, decoration, orientation);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            Rect offsets = new Rect();
            // Offsets are asked for again per child with a fresh State, apart from the layout's
            // own pass.
            decoration.getItemOffsets(offsets, list.getChildAt(i), list, new RecyclerView.State());
            result.append(offsets.toShortString()).append(' ');
        }
        // Drawing on a blank Canvas sets the divider's bounds for each divider in turn, so
        // afterwards the field holds those of the last divider drawn, the one in front of item 3.
        decoration.onDraw(new Canvas(), list, new RecyclerView.State());
        Drawable divider = ReflectionHelpers.getField(decoration, "divider");
        return result.append(divider.getBounds().toShortString()).toString();
    }

    /**
     * Vertically, item 1 gets 16 + 1 + 16 = 33 on top, so it spans 83–133 and item 2 spans
     * 133–183. Item 3's offset of 1 + 16 = 17 puts it at 200, with the 1 px divider at 199–200
     * across the full 480 width.
     */
    @Test
    public void selectiveDividerOffsetsAndDrawsForBothOrientations() {
        // Padding 16, divider 14x1: no edge before the header (0), an edge before the first
        // content item (1) and after the last (3); dividers in front of selectable items only (not 2),
        // in the offset just before the item (item 3 starts at 200 down, at 226 across).
        assertEquals("[0,0][0,0] [0,33][0,0] [0,0][0,0] [0,17][0,16] [0,199][480,200]",
                offsetsAndDivider(context, LinearLayoutManager.VERTICAL));
        // Across, the divider counts its 14 px width: 16 + 14 + 16 = 46 and 14 + 16 = 30. Item 3
        // therefore starts at 196 + 30 = 226, with the divider at 212–226 over the full 800
        // height.
        assertEquals("[0,0][0,0] [46,0][0,0] [0,0][0,0] [30,0][16,0] [212,0][226,800]",
                offsetsAndDivider(context, LinearLayoutManager.HORIZONTAL));
    }

    @Test(expected = IllegalArgumentException.class)
    public void selectiveDividerRejectsABadOrientation() {
        // 2 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the constructor
        // must throw; a null attribute set is otherwise accepted, as customViewsExample shows.
        new SelectiveDividerItemDecoration(context, null, 2);
    }

    @Test
    public void glideAppliesGlideConfigurationWhenItStarts() {
        // Glide 3 reads its modules from the manifest's meta-data; its own default is RGB_565.
        Glide glide = Glide.get(context);
        // Glide.get builds the singleton on its first call, which is when the configuration is
        // applied; decodeFormat is private and read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /** The README's example: the custom views together on one screen, printing what each did. */
    @Test
    public void customViewsExample() {
        // Nothing is asserted, so this test fails only if building or laying out the views throws.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        panel.setOrientation(LinearLayout.VERTICAL);
        // The cover comes from image(), built with the application context rather than the
        // activity; with width fixed, its height follows as half of the panel's width.
        AspectRatioImageView cover = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "width").build());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Items(4));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        panel.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the list whatever height is left under the cover.
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(panel);
        // Idling lets the activity lay out the panel, so the sizes and decoration heights printed
        // below are real ones.
        shadowOf(getMainLooper()).idle();

        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        System.out.println("SlidingPanel: " + panel.getWidth() + "x" + panel.getHeight() + " px, duration "
                + ReflectionHelpers.getField(panel, "duration") + " ms, loaded R.anim.fade: "
                + fade.getClass().getSimpleName() + " of " + fade.getDuration() + " ms");
        System.out.println("AspectRatioImageView (fixDimension=width): a 400x200 drawable shown at "
                + cover.getWidth() + "x" + cover.getHeight() + " px");
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // The "(no divider)" label mirrors Items, whose position 2 is not selectable; the
            // layout manager reports the decoration's offsets for each child.
            System.out.println("SelectiveDividerItemDecoration: item " + i + (i == 2 ? " (no divider)" : "")
                    + " offset top " + list.getLayoutManager().getTopDecorationHeight(item)
                    + " px, bottom " + list.getLayoutManager().getBottomDecorationHeight(item) + " px");
        }
    }
}
