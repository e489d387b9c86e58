/*
 * Turns an array of image URLs into ViewPager pages. instantiateItem builds a full-size ImageView
 * in code, starts a Picasso load into it, adds it to the container and returns the view itself as
 * the page key, which isViewFromObject then matches by identity. destroyItem cancels that page's
 * pending load before removing the view, so a slow download is not delivered to a detached page.
 * getCount and instantiateItem read the same array, so the pager only asks for positions inside
 * it.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.R;

/**
 * Pager of full-size product images for MarketProductImageFragment. Each page is an ImageView
 * built in code.
 */
public class ProductImagesSliderAdapter extends PagerAdapter {

    private Context mContext;
    private String[] images;

    /**
     * images may be null; the pager is then empty.
     */
    public ProductImagesSliderAdapter(Context context, String[] images) {
        mContext = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        if (images != null) {
            return images.length;
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as its key.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page uses the adapter's context rather than the container's, and no layout file is
        // inflated.
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);

        // A null or empty URL leaves the page blank; only an error colour is set, so a failed load
        // shows white and there is no placeholder while loading.
        String url = images[position];
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).error(R.color.white_color).into(imageView);
        }

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        if (view instanceof ImageView) {
            Picasso.get().cancelRequest((ImageView) view);
        }
        container.removeView(view);
    }
}
