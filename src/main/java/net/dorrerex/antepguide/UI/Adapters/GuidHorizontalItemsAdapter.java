/*
 * Shows categories as small image-and-title items and reports the position of a tapped item to a
 * listener. Binding uses a local drawable when the category has one, and otherwise loads its icon
 * URL with Picasso at a fixed 75 by 75 size. The listener is handed to each holder when the holder
 * is created, so it must be set before the list creates its items.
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

import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.R;

public class GuidHorizontalItemsAdapter extends RecyclerView.Adapter<GuidHorizontalItemsAdapter.ViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    private Context mContext;
    /**
     * Read on every bind and count; getItemCount calls size on it, so it must not be null.
     */
    private List<Category.Data> guidCategories;

    public GuidHorizontalItemsAdapter(Context context, List<Category.Data> guidCategories) {
        mContext = context;
        this.guidCategories = guidCategories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_horizantial_list_item, parent, false);
        return new ViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category.Data guidCategory = guidCategories.get(position);
        holder.titleTextView.setText(guidCategory.getCategoryName());

        // A local resource id wins over the remote icon. In both branches any earlier load for
        // this recycled view is cancelled first, so it cannot overwrite the new image.
        if (guidCategory.getLocalImg() != null){
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(guidCategory.getLocalImg());
        }else{
            Picasso.get().cancelRequest(holder.imageView);
            // Warms Picasso's cache with the icon; the line after loads the same URL into the
            // view.
            Picasso.get().load(guidCategory.getIcon()).fetch();
            // Decoded to 75 by 75 pixels, with one colour shown while loading and another if the
            // load fails.
            Picasso.get().load(guidCategory.getIcon()).resize(75, 75).placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.imageView);
        }


    }

    @Override
    public int getItemCount() {
        return guidCategories.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleTextView;

        public ViewHolder(@NonNull View itemView, final GuidHorizontalItemsAdapter.OnItemClickListener listener) {
            super(itemView);
            imageView =  itemView.findViewById(R.id.guid_item_horizontal_img);
            titleTextView =  itemView.findViewById(R.id.guid_item_horizontal_title);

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
