/*
 * Lists categories as a thumbnail with a title, and reports the position of a tapped row to a
 * listener. A category with a local drawable shows that resource; otherwise its icon URL is loaded
 * with Picasso, with one colour shown while loading and another on error. The holder also
 * implements Picasso's Target, which sizes the thumbnail's height from the shape of a loaded
 * bitmap.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import net.dorrerex.antepguide.Common.DynamicHeightImageView;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.R;

public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.MyViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    private Context mContext;
    private List<Category.Data> categoryList;

    public CategoryAdapter2(Context context, List<Category.Data> categoryList) {
        this.categoryList = categoryList;
        mContext = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_list_item, parent, false);
        return  new MyViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Category.Data category = categoryList.get(position);
        holder.titleView.setText(category.getCategoryName());

        // A local resource id takes precedence over the remote icon.
        if (category.getLocalImg() != null){
            // Cancels any load still pending from this holder's previous binding, so that load
            // cannot replace the local image later.
            Picasso.get().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(category.getLocalImg());
        }else{
            Picasso.get().cancelRequest(holder.thumbnailView);
            // Warms Picasso's cache with the icon; the next line loads the same URL into the view.
            Picasso.get().load(category.getIcon()).fetch();
            // fit() waits until the view is measured and scales the image to that size.
            Picasso.get().load(category.getIcon()).fit().placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.thumbnailView);

        }

    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public void onDestroy() {
        if (mContext != null){
            mContext = null;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

    }

    /**
     * When this holder is passed to Picasso as a Target, the decoded bitmap arrives in
     * onBitmapLoaded instead of going straight into a view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements Target {
        DynamicHeightImageView thumbnailView;
        TextView titleView;

        public MyViewHolder(@NonNull View itemView, final CategoryAdapter2.OnItemClickListener listener) {
            super(itemView);
            thumbnailView =  itemView.findViewById(R.id.services_thumbnail);
            titleView = itemView.findViewById(R.id.services_title);


            // The listener is captured here, so a holder created before setOnItemClickListener
            // ignores taps.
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

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Height over width, so a bitmap 400 pixels tall and 800 wide gives 0.5, which is
            // passed to the view as its height ratio.
            float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
            thumbnailView.setHeightRatio(ratio);
            thumbnailView.setImageBitmap(bitmap);

        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

}
