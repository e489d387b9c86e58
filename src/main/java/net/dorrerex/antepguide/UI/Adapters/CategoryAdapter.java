/*
 * Shows each category as a tappable title with a collapsible list of its sub-category names, and
 * reports a tap on a sub item to a listener as a pair of indexes. Each holder builds enough child
 * TextViews for the category with the most children, and onBindViewHolder reuses them, showing
 * only as many as the bound category needs and hiding the rest. Tapping a title opens or closes
 * the child list inside that holder. The listener is captured when a holder is created, so
 * setOnItemClickListener has to be called before the list first creates its rows.
 */
package net.dorrerex.antepguide.UI.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.antepguide.Modules.Category;
import net.dorrerex.antepguide.R;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }


    /**
     * Categories shown in order; each one's child list also sets how many child views every holder
     * builds.
     */
    private List<Category.Data> parentCategoriesList;
    private Context mContext;

    public CategoryAdapter(Context context, List<Category.Data> parentCategoriesList) {
        mContext = context;
        this.parentCategoriesList = parentCategoriesList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_item, parent, false);
        return new ViewHolder(view,mListener);


    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category.Data category =  parentCategoriesList.get(position);
        holder.titleTextView.setText(category.getCategoryName());
        // A recycled holder may still show the sub items it had expanded for another category.
        holder.linearLayout_childItems.setVisibility(View.GONE);
            // Number of child TextViews this holder's constructor built, which is the largest
            // child count in the list when the holder was created.
            int viewsCount =  holder.linearLayout_childItems.getChildCount();

        // Show every child view first, since a previous bind of this recycled holder may have
        // hidden some of them.
        for(int i=0; i<viewsCount; i++)
            holder.linearLayout_childItems.getChildAt(i).setVisibility(View.VISIBLE);
        // The loops below assume this is no larger than viewsCount. For example, with child counts
        // 2, 5 and 3, each holder has 5 views; binding the category with 3 leaves views 0 to 2
        // shown and hides views 3 and 4.
        int size = category.getChildrenItems().size();
        // Hide the child views this category doesn't need
if(size < viewsCount){
    for(int i=size; i<viewsCount; i++)
        holder.linearLayout_childItems.getChildAt(i).setVisibility(View.GONE);
}

        // Each shown view gets the name of the child at the same index, and that index is also the
        // id reported when the view is tapped.
        for(int i=0;i<size;i++){
            ((TextView) holder.linearLayout_childItems.getChildAt(i)).setText(category.getChildrenItems().get(i).getCategoryName());

        }
    }

    @Override
    public int getItemCount() {
                
        return parentCategoriesList.size();
    }

    public void onDestroy() {
        if (mContext != null){
            mContext = null;
        }
    }

    public interface OnItemClickListener {
        void onSubItemClick(int parentID, int childID);
    }

    /**
     * Holds one row and handles taps on the title through its own onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
        TextView titleTextView;
        private LinearLayout linearLayout_childItems;



        public ViewHolder(
                @NonNull View itemView, final CategoryAdapter.OnItemClickListener listener) {
            super(itemView);
            titleTextView =  itemView.findViewById(R.id.category_textView);
            linearLayout_childItems =  itemView.findViewById(R.id.ll_child_items);
            linearLayout_childItems.setVisibility(View.GONE);
            // Find the largest number of children among all categories
            int maxHorizontalLayoutCount = 0;
            // Scans the whole list each time a holder is created, so the count reflects the list
            // at that moment.
            for (int j = 0; j < CategoryAdapter.this.parentCategoriesList.size(); j++) {
                int horizontalLayoutItemCount = CategoryAdapter.this.parentCategoriesList.get(j).getChildrenItems().size();
                if(horizontalLayoutItemCount > maxHorizontalLayoutCount){
                    maxHorizontalLayoutCount = horizontalLayoutItemCount;
                }
                }

            // One child TextView per possible sub item; its id is the child index
            for (int i=0;i<maxHorizontalLayoutCount;i++){
                 final TextView textView = new TextView(mContext);
                    textView.setId(i);
                    textView.setPadding(0,20, 0, 20);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.stc_bold));
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Reports the row's adapter position and the view's id, which is its child
                    // index. For example, tapping the second sub item of the fourth row calls
                    // onSubItemClick(3, 1). Taps made while the row has no position, such as
                    // during a removal, are dropped.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (listener != null) {
                                int position = getAdapterPosition();
                                int itemId = textView.getId();
                                if (position != RecyclerView.NO_POSITION) {
                                    listener.onSubItemClick(position, itemId);
                                }
                            }
                        }
                    });



                 linearLayout_childItems.addView(textView,layoutParams);
            }



            // Only the title routes taps to this holder's onClick; the child views use the
            // listeners set above.
            titleTextView.setOnClickListener(this);



        }

        @Override
        public void onClick(View v) {
            // Tapping the title flips the child list between shown and hidden, and every bind
            // resets it to hidden.
            if (v.getId()==R.id.category_textView){
                if(linearLayout_childItems.getVisibility() == View.VISIBLE){
                    linearLayout_childItems.setVisibility(View.GONE);
                }else{
                    linearLayout_childItems.setVisibility(View.VISIBLE);
                }

            }else{
                TextView tv = (TextView) v;
                String selectedTitle = tv.getText().toString();
                Toast.makeText(mContext, ""+selectedTitle, Toast.LENGTH_SHORT).show();

            }
        }
    }

}
