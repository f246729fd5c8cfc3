/*
 * Shows a MediaGrid in an empty activity and binds a GIF item, then a video item, printing after
 * each whether the GIF badge and duration are visible, along with the duration text. Clicking the
 * thumbnail then makes the listener print the item's URI and whether it received the view holder
 * given in ClickInfo.
 */
package com.mingle.twine.gallery.ui.widget;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mingle.ChileanCupid.R;
import com.mingle.twine.gallery.entity.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Example (README): a MediaGrid in an activity. mvn -B -o test -Dtest=MediaGridExample */
@RunWith(RobolectricTestRunner.class)
public class MediaGridExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaGrid grid = new MediaGrid(activity, null);
        activity.setContentView(grid);
        // ViewHolder is abstract, so an empty subclass is made; it serves only as an identity for
        // the listener to compare.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(grid) {};
        // The ClickInfo holder is the one the listener should receive on a click.
        grid.setClickInfo(new MediaGrid.ClickInfo(600, holder));
        grid.setOnMediaGridClickListener((item, h) -> System.out.println("clicked: " + item.getContentUri()
                + (h == holder ? " with the cell's view holder" : " with " + h)));
        TextView duration = grid.findViewById(R.id.iv_video_duration);
        for (Item item : new Item[] {new Item(1, "image/gif", 0), new Item(2, "video/mp4", 95500)}) {
            grid.bind(item);
            // Runs work posted to the main looper by bind before visibility is read.
            shadowOf(getMainLooper()).idle();
            System.out.println("bound " + item.getContentUri() + ": GIF badge "
                    + shown(grid.findViewById(R.id.ivGif)) + ", duration " + shown(duration)
                    + " \"" + duration.getText() + "\"");
        }
        grid.findViewById(R.id.iv_media_thumbnail).performClick();
        // Clears Glide's singleton so the next test builds a fresh one.
        Glide.tearDown();
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }
}
