package net.dorrerex.antepguide.UI.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import net.dorrerex.antepguide.Modules.CommonResponse;
import net.dorrerex.antepguide.Modules.MarketProduct;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.MarketImagesAdapter;

/**
 * Edits or deletes one of the user's market items, prefilled from MarketAdditionsActivity's
 * extras. Newly picked images replace the old ones; without a new pick the old images are kept.
 */
public class EditMarketItemActivity extends AddMarketItemActivity {

    public EditMarketItemActivity() {
        super(R.layout.market_edit_activity, "تعديل المنتج", R.id.marketAdd_edit_button,
                "الرجاء لا تخرج من النافذة، عملية التعديل جارية ...");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.marketAdd_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmationDialog();
            }
        });
    }

    @Override
    protected boolean isPremiumUser() {
        return getIntent().getBooleanExtra("market_isPremiumUser", super.isPremiumUser());
    }

    @Override
    protected void fillForm() {
        Intent intent = getIntent();
        // -1 and 15000 stand for a missing id and a missing category.
        id = intent.getIntExtra("market_id", -1);
        categoryId = intent.getIntExtra("market_category_id", 15000);
        chooseCategoryTextView.setText(intent.getStringExtra("market_category_title"));
        nameEditText.setText(intent.getStringExtra("market_title"));
        descEditText.setText(intent.getStringExtra("market_description"));
        addressEditText.setText(intent.getStringExtra("market_address"));
        phoneEditText.setText(intent.getStringExtra("market_phone"));
        // The price comes as Double text, "null" when the item has none.
        String price = intent.getStringExtra("market_price");
        priceEditText.setText("null".equals(price) ? "" : price);
        images = intent.getStringExtra("market_images_string");
        if (intent.getStringExtra("market_lat") != null && intent.getStringExtra("market_long") != null)
            location = intent.getStringExtra("market_lat") + "," + intent.getStringExtra("market_long");
        // The array is absent when the item has no images; the adapter then shows nothing.
        imagesRecyclerView.setAdapter(new MarketImagesAdapter(this, intent.getStringArrayExtra("market_images_array")));
    }

    @Override
    protected void sendItem(final MarketProduct.Data item) {
        mApiInterface.editMarketItem(getToken(), item).enqueue(new RetryCallback<CommonResponse>() {
            @Override
            protected void retry() {
                sendItem(item);
            }

            @Override
            protected void onSuccess(CommonResponse body) {
                backToAdditions("تم تعديل العنصر بنجاح");
            }
        });
    }

    private void deleteItem() {
        mApiInterface.deleteMarketItem(getToken(), id).enqueue(new RetryCallback<CommonResponse>() {
            @Override
            protected void retry() {
                deleteItem();
            }

            @Override
            protected void onSuccess(CommonResponse body) {
                backToAdditions("تم حذف العنصر بنجاح");
            }
        });
    }

    /**
     * MarketAdditionsActivity finished itself when it opened this screen, so it is started again.
     */
    private void backToAdditions(String message) {
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MarketAdditionsActivity.class));
        finish();
    }

    private void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد حقاً حذف هذا العنصر؟");
        builder.setNegativeButton("لا", null);
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem();
            }
        });
        if (!isFinishing())
            builder.show();
    }
}
