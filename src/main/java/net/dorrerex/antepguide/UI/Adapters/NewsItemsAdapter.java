/*
 * Binds a list of news entries to rows showing an image, a title and a date, with Picasso loading
 * each image. The constructor keeps the caller's list, so entries appended to it appear after a
 * notify call, with no new adapter needed. The click listener is handed to each holder when the
 * holder is created. So setOnItemClickListener must be called before rows are inflated, and
 * holders made earlier keep the listener they were given, which may be null.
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

import net.dorrerex.antepguide.Modules.News;
import net.dorrerex.antepguide.R;

/**
 * List of news showing an image, the title and the date. A tap reports the adapter position.
 */
public class NewsItemsAdapter extends RecyclerView.Adapter<NewsItemsAdapter.ViewHolder> {

    private OnItemClickListener mListener;

    /**
     * Only onCreateViewHolder reads this field, so setting it later never reaches holders that
     * already exist.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    private Context mContext;
    private List<News.Data> newsList;

    /**
     * Keeps the caller's list instance: NewsActivity appends each page to it and then notifies.
     */
    public NewsItemsAdapter(Context context, List<News.Data> newsList) {
        mContext = context;
        this.newsList = newsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binds run only for positions below getItemCount, so a null list never reaches this line.
        News.Data news = newsList.get(position);

        holder.titleTextView.setText(news.getTitle());
        holder.dateTextView.setText(news.getDate());

        // Cancelling keeps a stale request for this recycled view off the new row.
        Picasso.get().cancelRequest(holder.thumbnailView);
        String img = news.getImg();
        if (img != null && !img.isEmpty()) {
            Picasso.get().load(img).fit().centerCrop().placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.thumbnailView);
        } else {
            // Setting the placeholder directly matters here: after the cancel above, a recycled
            // row would otherwise keep the previous entry's image.
            holder.thumbnailView.setImageResource(R.color.colorPrimaryDark);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if (newsList != null) {
            return newsList.size();
        }
        return 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleTextView, dateTextView;

        public ViewHolder(@NonNull View itemView, final NewsItemsAdapter.OnItemClickListener listener) {
            super(itemView);

            thumbnailView = itemView.findViewById(R.id.news_item_thumbnail);
            titleTextView = itemView.findViewById(R.id.news_item_title);
            dateTextView = itemView.findViewById(R.id.news_item_date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // While a row is being removed or before a layout pass this is
                        // NO_POSITION, and such taps are dropped.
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
