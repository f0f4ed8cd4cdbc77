/*
 * Shows a list of image paths in two linked views. The caller passes the list and a starting index
 * as extras built by start. onCreate hands the same list to both adapters and gives each a Picasso
 * loader that turns a path into a URL through AppHelper.toImageUrl. A tap on a thumbnail then
 * moves the pager to that index.
 */
package com.norvivex.recipe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvirex.imagegallery.library.adapter.FullscreenPagerAdapter;
import com.galvirex.imagegallery.library.adapter.ThumbnailAdapter;
import com.galvirex.imagegallery.library.util.DisplayUtility;
import com.norvivex.recipe.permission.AppHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A recipe's images through the gallery library: a full-width pager above a grid of thumbnails.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * The extra keys "images" and "position" must match what onCreate reads back.
     */
    public static void start(Context context, ArrayList<String> images, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ArrayList<String> images = getIntent().getStringArrayListExtra("images");

        final ViewPager pager = findViewById(R.id.pager);
        FullscreenPagerAdapter pagerAdapter = new FullscreenPagerAdapter(images);
        pagerAdapter.setImageLoader(new FullscreenPagerAdapter.ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String image, int size, LinearLayout linearLayout) {
                // resize(size, 0) scales the image to the given width, and the zero height lets
                // Picasso keep the aspect ratio.
                Picasso.with(getApplicationContext()).load(AppHelper.toImageUrl(image))
                        .resize(size, 0).placeholder(R.drawable.image_placeholder).into(imageView);
            }
        });
        pager.setAdapter(pagerAdapter);
        // The index defaults to 0 when no position was passed. It is set after the adapter, so the
        // pager has pages to move to.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));

        RecyclerView thumbnails = findViewById(R.id.thumbnails);
        // Four columns on screens at least 600dp wide, three otherwise.
        thumbnails.setLayoutManager(new GridLayoutManager(this, DisplayUtility.isWideScreen(this) ? 4 : 3));
        ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(this, images);
        thumbnailAdapter.setImageLoader(new ThumbnailAdapter.ThumbnailLoader() {
            @Override
            public void loadImage(ImageView imageView, String image, int size) {
                // Square thumbnails: each is scaled to size by size and center-cropped, so images
                // of any shape fill their cell.
                Picasso.with(getApplicationContext()).load(AppHelper.toImageUrl(image))
                        .resize(size, size).centerCrop().placeholder(R.drawable.image_placeholder).into(imageView);
            }
        });
        thumbnailAdapter.setItemClickListener(new ThumbnailAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // pager is final so this anonymous listener can reach it. Thumbnail n shows page n
                // because both adapters hold the same list.
                pager.setCurrentItem(position);
            }
        });
        thumbnails.setAdapter(thumbnailAdapter);
    }
}
