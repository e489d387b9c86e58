/*
 * Shows a product's images full screen in a swipeable pager that opens at a chosen image, with a
 * close icon that dismisses the dialog. The image array and the start index are read from the
 * fragment's arguments.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.ProductImagesSliderAdapter;

public class MarketProductImageFragment extends DialogFragment {

    private ViewPager viewPager;
    private String[] images;
    private int mPosition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because setStyle only takes effect before the dialog is
        // built.
        setStyle(STYLE_NORMAL, R.style.marketProductImageFragmentStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.market_product_image_layout, container, false);

        // getArguments is used without a null check, so the fragment must be created with
        // arguments holding the images array; a missing position key reads as 0.
        images = getArguments().getStringArray("images");
        mPosition = getArguments().getInt("position");
        viewPager = view.findViewById(R.id.market_product_viewPager);
        ImageView closeIcon = view.findViewById(R.id.market_product_close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        renderImagesInViewPager();

        return view;
    }

    private void renderImagesInViewPager() {
        ProductImagesSliderAdapter adapter = new ProductImagesSliderAdapter(getContext(), images);
        viewPager.setAdapter(adapter);
        // The adapter is set first so the pager has pages to move to; true animates the jump to
        // the chosen image.
        viewPager.setCurrentItem(mPosition, true);
    }
}
