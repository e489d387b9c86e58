package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Fragments.MarketProductImageFragment;

/**
 * Grid of remote image thumbnails. A tap opens MarketProductImageFragment at the tapped image, so
 * the context must be a FragmentActivity.
 */
public class MarketImagesAdapter extends RecyclerView.Adapter<MarketImagesAdapter.ViewHolder> {

    private Context mContext;
    private String[] imagesUrls;

    /**
     * imagesUrls may be null (the images extra is optional); the grid is then empty.
     */
    public MarketImagesAdapter(Context context, String[] imagesUrls) {
        mContext = context;
        this.imagesUrls = imagesUrls;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_images_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Cancelling keeps a stale request for this recycled view off the new cell.
        Picasso.get().cancelRequest(holder.thumbnailView);
        String url = imagesUrls[position];
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).fit().centerCrop().placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.thumbnailView);
        } else {
            holder.thumbnailView.setImageResource(R.color.colorPrimaryDark);
        }
    }

    @Override
    public int getItemCount() {
        if (imagesUrls != null) {
            return imagesUrls.length;
        }
        return 0;
    }

    /**
     * Shows all the images in a pager dialog, opened at the given one.
     */
    private void showImages(int position) {
        if (!(mContext instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
        // Showing after onSaveInstanceState would throw.
        if (fm.isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putStringArray("images", imagesUrls);
        args.putInt("position", position);
        MarketProductImageFragment fragment = new MarketProductImageFragment();
        fragment.setArguments(args);
        fragment.show(fm, "market_product_images");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.market_images_thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        showImages(position);
                    }
                }
            });
        }
    }
}
