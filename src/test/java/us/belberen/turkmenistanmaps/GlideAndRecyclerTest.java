/*
 * Checks two app-wide setups. The first is the bitmap format of the Glide instance that the
 * application gets. The second is that DetachingRecyclerView lets go of its adapter when it leaves
 * the window, while keeping its item views for reuse.
 */
package us.belberen.turkmenistanmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideAndRecyclerTest {

    @Test
    public void glideAsTheAppGetsItDecodesToArgb8888() throws Exception {
        // Glide.get builds the singleton from the application, so the app's own Glide
        // configuration is what gets checked.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, hence getDeclaredMethod and setAccessible; if the method
        // is absent, getDeclaredMethod throws NoSuchMethodException.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        // A plain Activity is used, so the list is the only thing added to its content frame.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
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
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        content.addView(list);
        // Idling runs the layout pass that binds the three rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        content.removeView(list);
        // Checked with no idle, so the adapter must be dropped during the removal itself.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
        // Views of type 0, the default type, end up in the pool rather than being thrown away.
        assertTrue(list.getRecycledViewPool().getRecycledViewCount(0) > 0);
    }
}
