/*
 * Checks MediaGrid's binding and clicks in a plain activity, with a fresh activity and grid per
 * test and a listener that records the last click in clicked and clickedHolder. A video must show
 * its duration as mm:ss and hide the GIF badge, load its thumbnail from the content resolver at
 * the ClickInfo size over a placeholder, and pass the item and ClickInfo holder on a thumbnail
 * click. Rebinding must reset each badge, and a click with the listener cleared must do nothing.
 */
package com.mingle.twine.gallery.ui.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mingle.ChileanCupid.R;
import com.mingle.twine.gallery.entity.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaGridTest {

    private Activity activity;
    private MediaGrid grid;
    private Item clicked;
    private RecyclerView.ViewHolder clickedHolder;

    @Before
    public void showGrid() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new MediaGrid(activity, null);
        activity.setContentView(grid);
        grid.setOnMediaGridClickListener((item, holder) -> {
            clicked = item;
            clickedHolder = holder;
        });
    }

    @After
    public void stopGlide() {
        Glide.tearDown();
    }

    private int visibility(int id) {
        return grid.findViewById(id).getVisibility();
    }

    @Test
    public void videoShowsDurationLoadsThumbnailAtClickInfoSizeAndPassesThumbnailClick()
            throws Exception {
        Item video = new Item(7, "video/mp4", 95500);
        // The gallery icon's raw bytes are served under the item's content URI, so the thumbnail
        // load reads that resource.
        shadowOf(activity.getContentResolver()).registerInputStream(video.getContentUri(),
                activity.getResources().openRawResource(R.drawable.ic_gallery));
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(activity)) {};
        grid.setClickInfo(new MediaGrid.ClickInfo(600, holder));
        grid.bind(video);

        assertEquals(View.VISIBLE, visibility(R.id.iv_video_duration));
        // 95500 ms is 95 s, that is 1 minute 35 seconds, shown as "01:35".
        assertEquals("01:35", ((TextView) grid.findViewById(R.id.iv_video_duration)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.ivGif));
        ImageView thumbnail = grid.findViewById(R.id.iv_media_thumbnail);
        // Polls up to 300 times 10 ms until the view holds a TransitionDrawable, the fade from
        // placeholder to loaded image; idle runs the main looper callbacks that set it.
        for (int i = 0; i < 300 && !(thumbnail.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        TransitionDrawable shown = (TransitionDrawable) thumbnail.getDrawable();
        // Layer 0 must be the placeholder made from ic_gallery, and layer 1 the loaded bitmap,
        // sized 600 by 600 from the first ClickInfo argument.
        assertEquals(R.drawable.ic_gallery, shadowOf(shown.getDrawable(0)).getCreatedFromResId());
        Bitmap loaded = ((BitmapDrawable) shown.getDrawable(1)).getBitmap();
        assertEquals(600, loaded.getWidth());
        assertEquals(600, loaded.getHeight());

        thumbnail.performClick();
        assertSame(video, clicked);
        assertSame(holder, clickedHolder);
    }

    @Test
    public void rebindingHidesTheBadgeForNonGifsAndTheDurationForNonVideos() {
        // A null holder is enough here because no click is checked.
        grid.setClickInfo(new MediaGrid.ClickInfo(600, null));
        grid.bind(new Item(1, "image/gif", 0));
        // Each bind must reset both badges, so a badge left visible by the previous item makes one
        // of these checks fail.
        assertEquals(View.VISIBLE, visibility(R.id.ivGif));
        grid.bind(new Item(2, "video/mp4", 1000));
        assertEquals(View.GONE, visibility(R.id.ivGif));
        assertEquals(View.VISIBLE, visibility(R.id.iv_video_duration));
        grid.bind(new Item(3, "image/jpeg", 0));
        assertEquals(View.GONE, visibility(R.id.iv_video_duration));
    }

    @Test
    public void clickWithNoListenerIsDropped() {
        grid.setClickInfo(new MediaGrid.ClickInfo(600, null));
        grid.bind(new Item(1, "image/jpeg", 0));
        // Replaces the recording listener, so clicked stays null only if the click is dropped when
        // no listener is set.
        grid.setOnMediaGridClickListener(null);
        grid.findViewById(R.id.iv_media_thumbnail).performClick();
        assertNull(clicked);
    }
}
