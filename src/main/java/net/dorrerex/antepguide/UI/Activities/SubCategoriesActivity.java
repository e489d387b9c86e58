/*
 * Shows the sub-categories passed in the launching intent as a two-column grid under the given
 * title. Tapping a cell opens that category's item list in the guide, market or job section,
 * chosen by the "from" extra.
 */
package net.dorrerex.antepguide.UI.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Adapters.CategoryAdapter2;

public class SubCategoriesActivity extends AppCompatActivity {
    /**
     * Section selector: 0 is guide, 1 is market, 2 is job; any other value makes taps do nothing.
     */
    private int from=0;
    private ArrayList<Category.Data> categories;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_categories_activity);
        categories=new ArrayList<>();
        Intent intent = getIntent();
        String title="";
        if (intent!= null) {
            // A missing "from" extra yields 9, which matches no branch, so taps then open nothing.
            from=intent.getIntExtra("from",9);
            // Replaces the empty list created above with the parcelable list from the intent.
            categories =intent.getParcelableArrayListExtra("subCategories");
            title=intent.getStringExtra("title");
        }
        else
            finish();
        Util.toolBarStuff(this,title);
        updateUI();
    }
    private void updateUI() {
        RecyclerView recyclerView=findViewById(R.id.guideCategories_recyclerView);
        // The adapter and the click handler read the same categories list, so a tapped position
        // maps straight to its item.
        final CategoryAdapter2 categoryAdapter=new CategoryAdapter2(this,categories);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(this,2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new CategoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Category.Data selectedItem=categories.get(position);
                // All three branches pass the category name and id under the same keys; only the
                // target activity differs.
                if(from==0) {
                    Intent guideIntent = new Intent(SubCategoriesActivity.this, GuideCategoryItemsActivity.class);
                    guideIntent.putExtra("category_title", selectedItem.getCategoryName());
                    guideIntent.putExtra("category_id", selectedItem.getId());
                    startActivity(guideIntent);
                }else if(from==1){
                    Intent marketIntent =new Intent(SubCategoriesActivity.this,MarketCategoryItemsActivity.class);
                    marketIntent.putExtra("category_title",selectedItem.getCategoryName());
                    marketIntent.putExtra("category_id",selectedItem.getId());
                    startActivity(marketIntent);
                }else if(from==2){
                    Intent jobIntent =new Intent(SubCategoriesActivity.this,JobCategoryItemsActivity.class);
                    jobIntent.putExtra("category_title",selectedItem.getCategoryName());
                    jobIntent.putExtra("category_id",selectedItem.getId());
                    startActivity(jobIntent);
                }
            }
        });
    }
}
