/*
 * Feeds a ViewPager with one card per guide entry, each showing a thumbnail, title and address,
 * with a badge before the title for premium entries. instantiateItem builds and adds a fresh page
 * for each position and returns the page view itself as its key. isViewFromObject compares that
 * key by identity, and destroyItem removes it. Tapping a page opens the product detail screen,
 * with the entry's fields passed as intent extras.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.GuideProductDetailActivity;

public class GuidSamplesSliderAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Replaced by the list given to the constructor; getCount and every page read from that list.
     */
    private List<Guide.Data> guideProductItems = new ArrayList<>();

    public GuidSamplesSliderAdapter(Context context, List<Guide.Data> guideProductItems) {
        mContext = context;
        this.guideProductItems = guideProductItems;
    }

    @Override
    public int getCount() {
        return guideProductItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Fetched again from the stored context on each call.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container supplies only layout params here; the page is attached explicitly further
        // down.
        View itemView = mLayoutInflater.inflate(R.layout.sample_slide_item, container, false);
        final Guide.Data itemGuide = guideProductItems.get(position);
        ImageView imageView = itemView.findViewById(R.id.last_rating_thumbnail);
        TextView title = itemView.findViewById(R.id.lastRatingItemTitle);
        TextView address = itemView.findViewById(R.id.lastRatingItemAddress);

        address.setText(itemGuide.getAddress());
        // Pages are inflated fresh each time, so the non-premium branch needs no step to clear a
        // badge.
        if (itemGuide.isPremiumUser()){
            title.setText(itemGuide.getTitle());
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attested_icon, 0, 0, 0);
        }else{
            title.setText(itemGuide.getTitle());

        }

            Picasso.get().cancelRequest(imageView);
            // Warms Picasso's cache; the line after loads the same URL, decoded to 150 by 150
            // pixels.
            Picasso.get().load(itemGuide.getThumbnail()).fetch();
        Picasso.get().load(itemGuide.getThumbnail()).resize(150, 150).placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(imageView);

        // The pager expects instantiateItem to add the page to the container itself.
        container.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the entry at click time, using the position captured when the page was
                // built.
                final Guide.Data item = guideProductItems.get(position);
                Intent intent = new Intent(mContext, GuideProductDetailActivity.class);
                // These keys must match the ones the detail screen reads, spelled exactly as they
                // are here.
                intent.putExtra("title", item.getTitle());
                intent.putExtra("address", item.getAddress());
                intent.putExtra("phone", item.getPhoneNumber());
                intent.putExtra("mobile", item.getMobileNumber());
                intent.putExtra("email", item.getEmail());
                intent.putExtra("desc", item.getDesc());
                intent.putExtra("facebook", item.getFacebook());
                intent.putExtra("whataapp", item.getWhatsApp());
                intent.putExtra("intagram", item.getInstagram());
                intent.putExtra("youtube", item.getYoutube());
                intent.putExtra("twitter", item.getTwitter());
                intent.putExtra("isPremiumUser", item.isPremiumUser());
                intent.putExtra("website", item.getWebSite());
                intent.putExtra("video_id", item.getYoutubeVideoId());
                // The location array holds latitude at index 0 and longitude at index 1. Without a
                // location neither extra is set, so the receiver finds both absent.
                if(item.getLocation() != null){
                    intent.putExtra("long", item.getLocation()[1]);
                    intent.putExtra("lat", item.getLocation()[0]);
                }

                // The images extra is likewise set only when the entry has images.
                if(item.getImagesAsArray() != null){
                    intent.putExtra("images_array", item.getImagesAsArray());
                }

                mContext.startActivity(intent);
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Casts the key to CardView, which holds only while the root of the item layout is a
        // CardView.
        container.removeView((CardView) object);
    }
}
