/*
 * A side drawer that lists catalogs and sends navigation picks to the main activity.
 * init(MainActivity, catalogs) must be called before use. It stores the activity and the list,
 * inflates the drawer layout into this view and attaches a vertical RecyclerView backed by a
 * CatalogsMenuAdapter. goToFragment does nothing if the target is already the current fragment.
 * Otherwise it goes home, or asks the activity to show the target with flags chosen by back-stack
 * size. It closes the drawer in every case.
 */
package br.com.fenrofen.rbt.main.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.main.catalog.Catalog;
import br.com.fenrofen.rbt.main.catalog.CatalogsMenuAdapter;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;

import com.fenrofen.lib.navigation.NavigationManager;

import java.util.ArrayList;

public class CatalogDrawerView extends RelativeLayout
{
    private MainActivity mainActivity;
    private ArrayList<Catalog> catalogs;
    private RecyclerView rv;


    /**
     * None of the constructors inflate anything; the content appears only after init(MainActivity,
     * ...).
     */
    public CatalogDrawerView(Context context)
    {
        super(context);
    }

    public CatalogDrawerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CatalogDrawerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void goToFragment(MainFragments mainFragments, boolean goHome)
    {
        String currentName = RbtNavigationManager.getInstance().getCurrentName();

        // Compared by simple name, so picking the screen already shown only closes the drawer; a
        // null current name counts as a different screen.
        if(currentName == null ||
                mainFragments.getSimpleName().compareTo(currentName) != 0)
        {
            if(goHome)
            {
                // Going home skips the flag choice below and uses the navigation manager's own
                // home transition.
                RbtNavigationManager.getInstance().goHome(mainActivity.getApplicationContext(), mainActivity.getSupportFragmentManager());
            }
            else
            {
                // Flags by back-stack count: 0 gives add instead of replace plus back stack, 1
                // gives none, 2 or more give back stack alone.
                int transition = 0;

                if(RbtNavigationManager.getInstance().getTransactionsCount() == 0)
                {
                    transition = NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE;
                }

                if(RbtNavigationManager.getInstance().getTransactionsCount() != 1)
                {
                    transition = transition | NavigationManager.FRAG_TRANS_ADD_BACK_STACK;
                }

                mainActivity.goToFragment(mainFragments, transition);

            }
        }
        // Runs whether or not any navigation happened.
        mainActivity.closeDrawer();
    }

    /**
     * Stores the activity that goToFragment and the adapter use, so it must come before any drawer
     * pick.
     */
    public void init(MainActivity mainActivity, ArrayList<Catalog> catalogs)
    {
        this.mainActivity = mainActivity;
        this.catalogs = catalogs;
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.rbt_catalog_drawer_view, this, true);
        rv = findViewById(R.id.rbt_catalogs_menu_rv);
        // Fixed size lets the RecyclerView skip laying itself out again when the adapter contents
        // change.
        rv.setHasFixedSize(true);
        rv.setVisibility(View.VISIBLE);


        CatalogsMenuAdapter adapter = new CatalogsMenuAdapter(mainActivity, catalogs);
        rv.setAdapter(adapter);

        LinearLayoutManager lm = new LinearLayoutManager(mainActivity.getApplicationContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(lm);

        // The item count is read only for the debug log line below.
        Integer count = adapter.getItemCount();
        adapter.notifyDataSetChanged();

        Log.d("", "total itens: " + count.toString());

    }
}
