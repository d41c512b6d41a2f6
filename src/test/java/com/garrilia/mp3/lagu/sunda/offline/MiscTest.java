/*
 * Checks small app pieces under Robolectric, each test building its own activity or view tree so
 * no test depends on another's state. The pieces are the decode format Glide is configured with, a
 * RecyclerView that lets go of its adapter on detach, an image view sized from an ancestor chosen
 * by id, and a preferences fragment attached with nothing to show.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    @Test
    public void glideStartsWithTheDecodeFormatOfGlideConfiguration() throws Exception {
        // The method is reached through reflection with setAccessible so the test can read it
        // whatever its visibility. Glide.get builds the app-wide instance on first use, so the
        // value reflects the app's configuration.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A plain Activity is enough here; the view only needs a window to be attached to and
        // detached from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding to root attaches the list to the window because root is the activity's content
        // view, so the adapter is still set at this point.
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view detaches it from the window, and that alone must clear the adapter,
        // since nothing else touches the list.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinItsShareOfTheTargetAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // fit covers both sides, the target is the ancestor with id android.R.id.content, and the
        // image may take half of that target's width.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.targetView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // A 200 by 100 bitmap gives the drawable a 2:1 width-to-height ratio for the view to keep.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout target = new FrameLayout(activity);
        // The outer frame takes the content id so it becomes the target ancestor; the image sits
        // one level below it inside parent, not directly under it.
        target.setId(android.R.id.content);
        target.setLayoutParams(new ViewGroup.LayoutParams(300, 1000));
        FrameLayout parent = new FrameLayout(activity);
        target.addView(parent);
        parent.addView(image);

        // Worked result: half of the target's 300 layout width is 150, and keeping 2:1 gives a
        // height of 75. Both fit inside the 400 AT_MOST limits, so the limits do not change the
        // result.
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(150, image.getMeasuredWidth());
        assertEquals(75, image.getMeasuredHeight());
    }

    @Test
    public void andromoPreferencesFragmentShowsWithNoPreferences() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its list view exists by the next line
        // without idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        // No preferences are ever added, so the fragment has a list view but still no preference
        // screen.
        assertNull(fragment.getPreferenceScreen());
    }
}
