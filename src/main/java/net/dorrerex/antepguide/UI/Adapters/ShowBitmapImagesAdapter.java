/*
 * Shows already decoded Bitmaps in a RecyclerView grid, one cell per list entry, with no
 * image-loading library involved. onBindViewHolder puts each bitmap straight into the cell's
 * ImageView. The list is held by reference, so entries a caller adds or removes appear only after
 * the caller notifies this adapter.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.antepguide.R;

/**
 * Grid of local previews of the images the user picked. An entry is null when its file could not
 * be decoded; that cell shows the placeholder colour.
 */
public class ShowBitmapImagesAdapter extends RecyclerView.Adapter<ShowBitmapImagesAdapter.ViewHolder> {

    private Context mContext;
    private List<Bitmap> bitmaps;

    public ShowBitmapImagesAdapter(Context context, List<Bitmap> bitmaps) {
        mContext = context;
        this.bitmaps = bitmaps;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bitmap_images_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both branches set the image, so a recycled cell never keeps the bitmap of the entry it
        // showed before.
        Bitmap bitmap = bitmaps.get(position);
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
        } else {
            holder.imageView.setImageResource(R.color.colorPrimaryDark);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty grid instead of throwing.
        if (bitmaps != null) {
            return bitmaps.size();
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.bitmap_images_thumbnail);
        }
    }
}
