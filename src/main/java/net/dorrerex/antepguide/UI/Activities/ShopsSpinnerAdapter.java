/*
 * Shows each premium shop by its title in a spinner, using one item layout for both the closed
 * spinner and its drop-down list. Both view methods reuse a recycled row when given one and
 * inflate the layout otherwise.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.dorrerex.antepguide.Modules.PremiumUserShop;
import net.dorrerex.antepguide.R;

public class ShopsSpinnerAdapter extends ArrayAdapter<PremiumUserShop.Data> {

    public ShopsSpinnerAdapter(@NonNull Context context, List<PremiumUserShop.Data> shopsList) {
        // Resource id 0 is passed because both view methods inflate their own layout instead of
        // relying on ArrayAdapter's default one.
        super(context,0 , shopsList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.shops_spinner_item, parent, false
            );
        }

        TextView shopTitle = convertView.findViewById(R.id.spinner_item_title);

        PremiumUserShop.Data shop=getItem(position);

        // With a null item the row keeps whatever title a recycled view already showed.
        if (shop != null) {
            shopTitle.setText(shop.getTitle());
        }

        return convertView;

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Same steps as getView, so closed and opened rows look alike.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.shops_spinner_item, parent, false
            );
        }

        TextView shopTitle = convertView.findViewById(R.id.spinner_item_title);

        PremiumUserShop.Data shop=getItem(position);

        if (shop != null) {
            shopTitle.setText(shop.getTitle());
        }

        return convertView;

    }
}
