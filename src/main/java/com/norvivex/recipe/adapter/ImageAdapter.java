/*
 * Grid or list of images given as path strings. Each row's path is turned into a URL by
 * AppHelper.toImageUrl, then loaded into the row's ImageView by Picasso. A tap on the row's
 * clickable overlay reports the view, the path and the position to the listener. There is only one
 * row type.
 */
package com.norvivex.recipe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvivex.recipe.R;
import com.norvivex.recipe.permission.AppHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced by the constructor with the caller's own list.
     */
    private List<String> imagePaths = new ArrayList<>();
    private final Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createImageHolder is the only source of holders.
        bindImageHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    public ImageAdapter(List<String> paths, Context context) {
        imagePaths = paths;
        this.context = context;
    }

    public interface OnImageClickListener {
        void onImageClick(View view, String image, int position);
    }

    private OnImageClickListener clickListener;

    public void setClickListener(OnImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The click handler is attached once per holder here, not on every bind.
     */
    public ImageViewHolder createImageHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_image, parent, false);

            final ImageViewHolder holder = new ImageViewHolder(view);

        // Report clicks on the image with its path and position
        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position when the tap happens, so it follows the holder's current
                // place in the adapter.
                int position = holder.getAdapterPosition();
                // setClickListener must be called before any tap, since the listener is used
                // without a null check.
                clickListener.onImageClick(view, imagePaths.get(position), position);
            }
        });


        return holder;
    }

    public void bindImageHolder(final ImageViewHolder holder, final int position) {
        // No placeholder or error image is set, so the view keeps whatever it showed until the
        // load finishes.
        Picasso.with(context.getApplicationContext()).load(AppHelper.toImageUrl(imagePaths.get(position))).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View clickableView;

        ImageViewHolder(View v) {
            super(v);
            this.image = v.findViewById(R.id.image);
            this.clickableView = v.findViewById(R.id.clickableView);
        }
    }
}
