/*
 * Robolectric tests for the app's small views and helpers. Each test builds one object against the
 * application context and drives it through the single framework callback it cares about. It then
 * checks the visible outcome: drawn pixels, focus notifications, the adapter after detach, the
 * span count, a private Glide field, or the manifest entry for a broadcast. No test depends on
 * another.
 */
package com.mivorio.dev459376.app973202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewClassesTest {

    /**
     * Shared application context; all views here are built against it except the recycler view,
     * which needs an activity window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimLayoutsPaintTheStyleableScrimOverTheInsets() {
        // The inset foreground is set to opaque red so a scrim pixel can be compared with
        // Color.RED; one attribute set serves all three layouts.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        // Each layout is drawn twice into fresh 100x100 bitmaps: once before any inset is known,
        // once after a top inset of 10.
        for (ViewGroup layout : layouts) {
            layout.layout(0, 0, 100, 100);
            Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(before));
            // With no insets known yet nothing is painted, so a pixel in the future top band is
            // still fully transparent (0).
            assertEquals(0, before.getPixel(50, 5));

            // A Rect with top 10 makes rows 0 to 9 the inset band, so the probe at x=50, y=5 falls
            // inside it.
            if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 0));
            if (layout instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 0));
            if (layout instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 0));
            Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(after));
            // The class name is the failure message, so a failing run names the layout that
            // painted nothing.
            assertEquals(layout.getClass().getSimpleName(), Color.RED, after.getPixel(50, 5));
            // y=50 lies below the 10-pixel band, so only the inset is painted and the content area
            // stays transparent.
            assertEquals(0, after.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewKeepsFocus() {
        ScrollingTextView view = new ScrollingTextView(context);
        List<Boolean> seen = new ArrayList<>();
        view.setOnFocusChangeListener((v, hasFocus) -> seen.add(hasFocus));
        // onFocusChanged is called directly, first with false and then with true. The view must
        // still report itself focused, and the listener must see only one true, so the false
        // notification is not passed on.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertTrue(view.isFocused());
        assertEquals(List.of(true), seen);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // A real activity window is needed, so that adding the view attaches it and removing it
        // fires its detach callback.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(context);
        // A stub adapter with zero items; it only has to exist so its removal can be observed.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    /**
     * Builds a RecyclerView of the given pixel width with a three-span ColumnGridLayoutManager,
     * calls the attach hook directly and returns the span count it settled on. Layout runs first
     * so the width is already set when the manager is attached.
     */
    private static int spanCountAttachedAt(int width) {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(manager);
        view.layout(0, 0, width, 100);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void columnGridWidensItsSpanOnALargeScreen() {
        // At mdpi one pixel is one dp, so 1600 px on an xlarge screen widens to four spans while
        // 1200 px keeps three.
        assertEquals(4, spanCountAttachedAt(1600));
        assertEquals(3, spanCountAttachedAt(1200));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void columnGridKeepsItsSpanOnANormalScreen() {
        // The same 1600 px on a normal-size screen keeps three spans, so widening also depends on
        // the screen size qualifier.
        assertEquals(3, spanCountAttachedAt(1600));
    }

    @Test
    public void glideStartsWithTheAppModule() throws Exception {
        // Glide keeps its decode format in a private field, so reflection reads it from the
        // instance Glide.get returns.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }

    @Test
    public void audioIntentReceiverIsRegisteredAndIgnoresBroadcasts() {
        // setPackage limits the query to this app, so the first resolved receiver must be
        // AudioIntentReceiver.
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(context.getPackageName());
        assertEquals(AudioIntentReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(noisy, 0).get(0).activityInfo.name);
        // Calling the receiver directly with the same broadcast must start no service.
        new AudioIntentReceiver().onReceive(context, noisy);
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
