/*
 * Binds a list of Catalog objects to drawer-style rows that show each name. Tapping a row puts
 * that catalog into a Bundle under CatalogDetailFragment.IDX_CATEGORY. It then asks the
 * MainActivity to open the category detail screen with a translation animation and a back-stack
 * entry.
 */
package br.com.fenrofen.rbt.main.catalog;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainFragments;

import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.views.DefaultFontTextView;

import java.util.List;

public class CatalogsMenuAdapter  extends RecyclerView.Adapter<CatalogsMenuAdapter.ViewHolder> {

    /**
     * The list is kept as passed, not copied, so later changes to it appear only after the adapter
     * is notified.
     */
    private List<Catalog> mList;

    private MainActivity activity;


    public CatalogsMenuAdapter(MainActivity activity, List<Catalog> list) {
        this.mList = list;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rbt_catalog_drawer_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The catalog is captured as final, so each listener opens the catalog bound at that
        // moment. A recycled holder gets a new listener when it is rebound.
        final Catalog catalog = mList.get(position);
        holder.name.setText(catalog.getName());

        holder.itemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(CatalogDetailFragment.IDX_CATEGORY, catalog);
                // The two navigation flags are combined with bitwise OR, so both the animation and
                // the back-stack entry apply.
                activity.goToFragment(MainFragments.CATEGORY_DETAIL, bundle, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the row container and name view once per inflated row, so binding does not repeat
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View itemContent;
        DefaultFontTextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            itemContent = itemView.findViewById(R.id.rbt_drawerViewItem_ll);
            name = itemView.findViewById(R.id.rbt_catalog_drawer_item_tv);
        }
    }
}
