/*
 * Lists pharmacies as text rows with a name, phone and location, and reports the position of a
 * tapped row to a listener. Binding only sets text, so nothing else carries over between recycled
 * rows. Each holder captures the listener when it is created, so setOnItemClickListener must be
 * called before the list creates its rows.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.antepguide.Modules.Pharmacy;
import net.dorrerex.antepguide.R;

public class MapsItemsAdapter extends RecyclerView.Adapter<MapsItemsAdapter.MyViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }
     Context mContext;
     /**
      * Read on every bind and count; getItemCount calls size on it, so it must not be null.
      */
     List<Pharmacy.Data> pharmacies;

    public MapsItemsAdapter(Context context, List<Pharmacy.Data> pharmacies) {
        mContext = context;
        this.pharmacies = pharmacies;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.maps_list_item, parent, false);
        return new MyViewHolder( view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            Pharmacy.Data item = pharmacies.get(position);
            holder.titleTextView.setText(item.getPharmacyName());
            holder.phoneTextView.setText(item.getPharmacyPhoneNumber());
            // The location text goes into the view whose id names an address.
            holder.locationTextView.setText(item.getPharmacyLocation());
        }

    @Override
    public int getItemCount() {
        return pharmacies.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView, phoneTextView, locationTextView;

        public MyViewHolder(@NonNull View itemView, final MapsItemsAdapter.OnItemClickListener listener) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.map_itemTitle);
            phoneTextView = itemView.findViewById(R.id.map_itemPhone);
            locationTextView = itemView.findViewById(R.id.map_itemAddress);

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
