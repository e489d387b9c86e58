package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.dorrerex.antepguide.R;

/**
 * Spinner of plain strings. The type picks the text colour: "currency" is white (the currency
 * screen has a dark background), "translate" is the logo orange. getItem returns the string.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    private String type;

    public SpinnerAdapter(@NonNull Context context, List<String> items, String type) {
        super(context, 0, items);
        this.type = type;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindItem(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindItem(position, convertView, parent, true);
    }

    private View bindItem(int position, @Nullable View convertView, @NonNull ViewGroup parent, boolean isDropDown) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.spinner_item, parent, false
            );
        }

        TextView itemText = convertView.findViewById(R.id.spinner_item_text);
        itemText.setText(getItem(position));

        if ("currency".equals(type)) {
            itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.white_color));
            // The drop-down list has a light background, so its white rows get a dark one.
            if (isDropDown) {
                convertView.setBackgroundResource(R.color.colorPrimaryDark);
            }
        } else if ("translate".equals(type)) {
            itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.logo_orange_color));
        }

        return convertView;
    }
}
