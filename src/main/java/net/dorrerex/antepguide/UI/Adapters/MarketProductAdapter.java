package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.R;

/**
 * Grid of market products showing the first image, the name, the price and how long ago the item
 * was added. A tap reports the adapter position.
 */
public class MarketProductAdapter extends RecyclerView.Adapter<MarketProductAdapter.ViewHolder> {

    private OnItemClickListener mListener;

    /**
     * Holders capture the listener when they are created, so set it before the first layout.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    private Context mContext;
    private List<MarketProduct.Data> productsList;

    /**
     * Keeps the caller's list instance: callers append to it and then notify this adapter.
     */
    public MarketProductAdapter(Context context, List<MarketProduct.Data> productsList) {
        mContext = context;
        this.productsList = productsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_product_list_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketProduct.Data product = productsList.get(position);

        holder.titleTextView.setText(product.getName());
        // Both branches set the left drawable, so a recycled cell never keeps the badge of a
        // premium item it showed before.
        if (product.isPremiumUser()) {
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attested_icon, 0, 0, 0);
        } else {
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.priceTextView.setText(product.getPrice());
        holder.timeTextView.setText(product.getTimeSpanOfCreateDate());

        // Cancelling keeps a stale request for this recycled view off the new cell. An item
        // without images shows the placeholder colour.
        Picasso.get().cancelRequest(holder.thumbnailView);
        String[] images = product.getImagesAsArray();
        if (images != null && images.length > 0 && images[0] != null && !images[0].isEmpty()) {
            Picasso.get().load(images[0]).fit().centerCrop().placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.thumbnailView);
        } else {
            holder.thumbnailView.setImageResource(R.color.colorPrimaryDark);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of throwing.
        if (productsList != null) {
            return productsList.size();
        }
        return 0;
    }

    /**
     * Drops the context reference.
     */
    public void onDestroy() {
        if (mContext != null) {
            mContext = null;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleTextView, priceTextView, timeTextView;

        public ViewHolder(@NonNull View itemView, final MarketProductAdapter.OnItemClickListener listener) {
            super(itemView);

            thumbnailView = itemView.findViewById(R.id.market_product_thumbnail);
            titleTextView = itemView.findViewById(R.id.market_product_title);
            priceTextView = itemView.findViewById(R.id.market_product_price);
            timeTextView = itemView.findViewById(R.id.market_product_time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The click is dropped while the position is NO_POSITION.
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }
}
