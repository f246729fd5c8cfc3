/*
 * A grid cell view that inflates its own layout and shows one media Item as a cropped thumbnail
 * loaded with Glide, with an optional GIF badge and a video duration label, and reports thumbnail
 * taps to a listener. Callers set the ClickInfo and the listener, then call bind for each item;
 * bind stores the item and refreshes the badge, thumbnail and duration from it. The stored item
 * and ClickInfo are read again when the thumbnail is tapped, so the callback receives whatever was
 * bound last.
 */
package com.mingle.twine.gallery.ui.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mingle.ChileanCupid.R;
import com.mingle.twine.gallery.entity.Item;

public class MediaGrid extends SquareFrameLayout implements View.OnClickListener {

    private ImageView thumbnail;
    private ImageView gifBadge;
    private TextView durationText;
    private Item media;
    private ClickInfo clickInfo;
    private OnMediaGridClickListener clickListener;

    public MediaGrid(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        // Attaches the inflated children to this view (attachToRoot true), so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.media_grid_content, this, true);
        thumbnail = findViewById(R.id.iv_media_thumbnail);
        gifBadge = findViewById(R.id.ivGif);
        durationText = findViewById(R.id.iv_video_duration);
        // Only the thumbnail gets the click listener, which is why onClick checks for it.
        thumbnail.setOnClickListener(this);
    }

    private void updateGifBadge() {
        gifBadge.setVisibility(media.isGif() ? VISIBLE : GONE);
    }

    private void loadThumbnail() {
        // Loads the thumbnail at a square size taken from the click info
        Glide.with(getContext())
                .asBitmap()
                .load(media.getContentUri())
                .apply(new RequestOptions().override(clickInfo.position, clickInfo.position).placeholder(R.drawable.ic_gallery).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade()).into(thumbnail);
    }

    private void updateDuration() {
        if (media.isVideo()) {
            durationText.setVisibility(VISIBLE);
            // Duration is divided by 1000 because formatElapsedTime takes seconds; e.g. 83500
            // becomes 83 and shows as 01:23.
            durationText.setText(DateUtils.formatElapsedTime(media.duration / 1000L));
        } else {
            durationText.setVisibility(GONE);
        }
    }

    /**
     * setClickInfo must have been called first, since loadThumbnail reads clickInfo.position; each
     * call replaces the previous item.
     */
    public void bind(Item media) {
        this.media = media;
        updateGifBadge();
        loadThumbnail();
        updateDuration();
    }

    public void setClickInfo(ClickInfo clickInfo) {
        this.clickInfo = clickInfo;
    }

    public Item getMedia() {
        return media;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are ignored.
        if (clickListener != null) {
            if (v == thumbnail) {
                clickListener.onMediaClick(media, clickInfo.viewHolder);
            }
        }
    }

    public void setOnMediaGridClickListener(OnMediaGridClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * position is passed to the thumbnail request as its size, and the view holder is passed to the
     * click callback.
     */
    public static class ClickInfo {

        int position;
        RecyclerView.ViewHolder viewHolder;

        public ClickInfo(int position, RecyclerView.ViewHolder viewHolder) {
            this.position = position;
            this.viewHolder = viewHolder;
        }
    }

    public interface OnMediaGridClickListener {

        void onMediaClick(Item item, RecyclerView.ViewHolder holder);
    }
}
