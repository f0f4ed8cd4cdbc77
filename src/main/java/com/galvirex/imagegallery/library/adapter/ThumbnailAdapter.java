/*
 * Feeds a RecyclerView grid of square thumbnails from a list of image strings. Each cell is sized
 * once when its holder is created. Loading is delegated to a ThumbnailLoader, and taps are passed
 * as adapter positions to an ItemClickListener. Both collaborators are injected through setters
 * after construction. The loader must be present before binding starts, while the click listener
 * may stay null.
 */
package com.galvirex.imagegallery.library.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvirex.imagegallery.library.R;
import com.galvirex.imagegallery.library.util.DisplayUtility;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // region Member Variables
    private final List<String> images;
    private ThumbnailLoader imageLoader;
    private ItemClickListener itemClickListener;
    /**
     * Fixed at construction, so a later rotation or resize does not change the cell size unless
     * the adapter is rebuilt.
     */
    private int thumbnailSize;
    // endregion

    // region Constructors
    public ThumbnailAdapter(Context context, List<String> images) {
        // Integer division truncates, so a 1080-pixel-wide screen gives 360-pixel cells, or 270
        // when it counts as wide.
        this.images = images;
        // Four thumbnails per row on wide screens, three otherwise
        this.thumbnailSize = DisplayUtility.getScreenWidth(context)/(DisplayUtility.isWideScreen(context)? 4:3);
    }
    // endregion

    // region RecyclerView.Adapter Methods
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.image_thumbnail, parent, false);
        // Inflating with the parent, but not attaching, gives the view non-null layout params that
        // sizeView can overwrite to make the cell square.
        v.setLayoutParams(sizeView(v));
        return new ThumbnailViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;

        String image = images.get(position);

        // No null check is made here, so setImageLoader must run before the first bind.
        imageLoader.loadImage(thumbnailViewHolder.imageView, image, thumbnailSize);

        // Each bind replaces the previous listener on the recycled frame, so only the current
        // holder's click logic is active.
        thumbnailViewHolder.frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than captured at bind; NO_POSITION is ignored, as is a click
                // with no listener set.
                final int holderPosition = holder.getAdapterPosition();
                if(holderPosition!=RecyclerView.NO_POSITION && itemClickListener !=null){
                    itemClickListener.onItemClick(holderPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty instead of throwing.
        return (images != null ? images.size() : 0);
    }
    // endregion

    // region Helper Methods
    /**
     * Sets an object to listen for item clicks.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setImageLoader(ThumbnailLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Mutates the view's existing params object in place and returns it, applying thumbnailSize to
     * both width and height.
     */
    private ViewGroup.LayoutParams sizeView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        params.width = params.height = thumbnailSize;
        return params;
    }
    // endregion

    // region ItemClickListener
    public interface ItemClickListener {
        public void onItemClick(int position);
    }
    // endregion

    // region ThumbnailLoader
    public interface ThumbnailLoader {
        public void loadImage(ImageView imageView, String image, int size);
    }
    // endregion

    // region ThumbnailViewHolder
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        // region Views
        private final ImageView imageView;
        private final FrameLayout frameLayout;
        // endregion

        // region Constructors
        public ThumbnailViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once per holder and reused across every rebind.
            imageView = itemView.findViewById(R.id.iv);
            frameLayout = itemView.findViewById(R.id.fl);
        }
        // endregion
    }
    // endregion
}
