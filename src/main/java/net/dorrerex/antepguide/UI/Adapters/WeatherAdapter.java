/*
 * Binds each Weather.Data entry to one row of the list. The city name is always set, while the
 * icon, temperature, minimum and maximum line and humidity are filled only when the city has
 * weather data with a weather type. Otherwise those four views are cleared, which matters because
 * rows are recycled: without the clearing, a city lacking data would show the figures of whichever
 * city used that row before. The holder looks up its views once per row so binding does no view
 * searches.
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

import java.util.List;

import net.dorrerex.antepguide.Modules.Weather;
import net.dorrerex.antepguide.R;

/**
 * List of cities with their current weather: icon, temperature with its Arabic description,
 * minimum and maximum, and humidity. Rows are not clickable.
 */
public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.ViewHolder> {

    private Context mContext;
    private List<Weather.Data> weatherList;

    public WeatherAdapter(Context context, List<Weather.Data> weatherList) {
        mContext = context;
        this.weatherList = weatherList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weather_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Weather.Data cityData = weatherList.get(position);
        holder.cityTextView.setText(cityData.getCityName());

        Weather.Data.CityWeather cityWeather = cityData.getCityWeather();
        // The getters below unbox their values and throw on missing fields, so a city without
        // weather data shows only its name.
        if (cityWeather != null && cityWeather.getWeatherType() != null) {
            // getThumbnail is passed as a drawable resource id, so it must return a valid
            // resource.
            holder.iconView.setImageResource(cityWeather.getThumbnail());
            holder.tempTextView.setText(cityWeather.getTemp());
            // The values are concatenated as returned, between the Arabic labels for minimum and
            // maximum, so a minimum of 12 and a maximum of 25 give "الصغرى: 12  -  العظمى: 25".
            holder.minMaxTextView.setText("الصغرى: " + cityWeather.getMinTemp() + "  -  العظمى: " + cityWeather.getMaxTemp());
            holder.humidityTextView.setText(cityWeather.getHumidity());
        } else {
            // A null drawable empties the icon view rather than showing a default icon.
            holder.iconView.setImageDrawable(null);
            holder.tempTextView.setText("");
            holder.minMaxTextView.setText("");
            holder.humidityTextView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of throwing.
        if (weatherList != null) {
            return weatherList.size();
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView cityTextView, tempTextView, minMaxTextView, humidityTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.weather_item_icon);
            cityTextView = itemView.findViewById(R.id.weather_item_city);
            tempTextView = itemView.findViewById(R.id.weather_item_temp);
            minMaxTextView = itemView.findViewById(R.id.weather_item_minMax);
            humidityTextView = itemView.findViewById(R.id.weather_item_humidity);
        }
    }
}
