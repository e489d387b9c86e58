/*
 * Lists guide entries with a thumbnail, title, phone and category text, and reports the position
 * of a tapped row to a listener. Premium entries get a badge before the title. Binding sets a left
 * drawable in both cases, so a recycled row never keeps another entry's badge. Thumbnails are
 * loaded with Picasso at 100 by 100 pixels after the holder's earlier load is cancelled.
 */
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

import net.dorrerex.antepguide.Modules.Guide;
import net.dorrerex.antepguide.R;

public class GuideProductsAdapter extends RecyclerView.Adapter<GuideProductsAdapter.MyViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }
     /**
      * Package-private, unlike the listener field, so other classes in this package can reach the
      * context and the list directly.
      */
     Context mContext;
     List<Guide.Data> guideItems;

    public GuideProductsAdapter(Context context, List<Guide.Data> guideItems) {
        mContext = context;
        this.guideItems = guideItems;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_products_list_item, parent, false);
        return new MyViewHolder( view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            Guide.Data item = guideItems.get(position);
            holder.titleTextView.setText(item.getTitle());
        if (!item.isPremiumUser()){
            // A colour resource in the drawable slot takes the badge's place, replacing any badge
            // left from a previous binding.
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.color.background_color, 0, 0, 0);
        }else{
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attested_icon, 0, 0, 0);
        }

            holder.phoneTextView.setText(item.getPhoneNumber());
            // The address view shows the entry's category, not an address.
            holder.addressTextView.setText(item.getCategory());
            // Cancels the load still pending from this holder's previous binding, so the older
            // image cannot land on this row.
            Picasso.get().cancelRequest(holder.thumbnailView);
            Picasso.get().load(item.getThumbnail()).fetch();
        // One colour is shown while loading and another on error; the image is decoded to 100 by
        // 100 pixels.
        Picasso.get().load(item.getThumbnail()).placeholder(R.color.colorPrimaryDark).error(R.color.white_color).resize(100, 100).into(holder.thumbnailView);

        }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (guideItems != null){
            return guideItems.size();
        }
        return 0;
    }

    public void onDestroy() {
        if (mContext != null){
            mContext = null;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        private TextView titleTextView, phoneTextView, addressTextView;
        private ImageView thumbnailView;

        /**
         * The listener is captured here, so a holder created before setOnItemClickListener ignores
         * taps.
         */
        public MyViewHolder(@NonNull View itemView, final GuideProductsAdapter.OnItemClickListener listener) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.lastAddingItemTitle);
            phoneTextView = itemView.findViewById(R.id.lastAddingItemPhone);
            addressTextView = itemView.findViewById(R.id.lastAddingItemAddress);
            thumbnailView = itemView.findViewById(R.id.last_adding_thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // Taps made while the holder has no adapter position, such as during a
                        // removal, are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }

                    }
                }
            });
        }
    }



}
