/*
 * Lists job postings with a category image, title, phone and email, and reports the position of a
 * tapped row to a listener. Before loading the job's category image with Picasso, binding cancels
 * any image load left from the holder's previous row. The listener is passed to each holder when
 * it is created, so it has to be set before the list creates its rows.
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

import net.dorrerex.antepguide.Modules.Job;
import net.dorrerex.antepguide.R;

public class JobItemsAdapter extends RecyclerView.Adapter<JobItemsAdapter.ViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }


    private Context mContext;
    /**
     * Read on every bind and count; getItemCount calls size on it, so it must not be null.
     */
    private List<Job.Data> jobsList;

    public JobItemsAdapter(Context context, List<Job.Data> jobsList) {
        mContext = context;
        this.jobsList = jobsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jobs_list_item, parent, false);
        return new ViewHolder(view,mListener);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Job.Data job = jobsList.get(position);


        // Without this cancel, a slower earlier load could finish after this one and show another
        // job's image.
        Picasso.get().cancelRequest(holder.thumbnailView);
        // Warms Picasso's cache; the next line loads the same URL, fitted to the measured view.
        Picasso.get().load(job.getJobCategoryImage()).fetch();
        // One colour is shown while loading and another if the load fails.
        Picasso.get().load(job.getJobCategoryImage()).fit().placeholder(R.color.colorPrimaryDark).error(R.color.white_color).into(holder.thumbnailView);

        holder.titleTextView.setText(job.getTitle());
        holder.phoneTextView.setText(job.getPhoneNumber());
        holder.emailTextView.setText(job.getEmail());




    }

    @Override
    public int getItemCount() {
        return jobsList.size();
    }

    /**
     * Only the stored context is cleared; the list and the listener stay in place.
     */
    public void onDestroy() {
        if (mContext != null){
            mContext = null;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

 public class ViewHolder extends RecyclerView.ViewHolder {
     ImageView thumbnailView;
     TextView titleTextView,phoneTextView ,emailTextView;

     public ViewHolder(@NonNull View itemView,final JobItemsAdapter.OnItemClickListener listener) {
         super(itemView);

         thumbnailView =  itemView.findViewById(R.id.job_thumbnail);
         titleTextView = itemView.findViewById(R.id.jobItemTitle);
         phoneTextView = itemView.findViewById(R.id.jobItemPhone);
         emailTextView = itemView.findViewById(R.id.jobItemEmail);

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
