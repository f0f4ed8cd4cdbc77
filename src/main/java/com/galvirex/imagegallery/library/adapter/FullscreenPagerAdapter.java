/*
 * Adapts a list of image strings into full-width ViewPager pages, handing each page's ImageView
 * and LinearLayout to a caller-supplied ImageLoader that does the actual loading.
 */
package com.galvirex.imagegallery.library.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvirex.imagegallery.library.R;
import com.galvirex.imagegallery.library.util.DisplayUtility;

import java.util.List;

public class FullscreenPagerAdapter extends PagerAdapter {

    // region Member Variables
    private final List<String> images;
    /**
     * Must be set through setImageLoader before the pager requests a page, because instantiateItem
     * calls it without a null check.
     */
    private ImageLoader imageLoader;
    // endregion

    // region Constructors
    public FullscreenPagerAdapter(List<String> images) {
        this.images = images;
    }
    // endregion

    // region PagerAdapter Methods
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.fullscreen_image, null);

        ImageView imageView = itemView.findViewById(R.id.iv);
        LinearLayout linearLayout = itemView.findViewById(R.id.ll);

        String image = images.get(position);
        // Every page is full screen width, so the loader receives the screen width as the target
        // size.
        int size = DisplayUtility.getScreenWidth(imageView.getContext());

        imageLoader.loadImage(imageView, image, size, linearLayout);

        // The inflated view itself is returned as the page key, which is why isViewFromObject can
        // compare by identity.
        container.addView(itemView, 0);

        return itemView;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    // endregion

    // region Helper Methods
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
    // endregion

    // region ImageLoader
    public interface ImageLoader {
        public void loadImage(ImageView imageView, String image, int size, LinearLayout linearLayout);
    }
    // endregion
}
