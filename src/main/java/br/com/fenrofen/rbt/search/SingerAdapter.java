/*
 * Lists singers by name in a RecyclerView. A tap on a row asks the host activity, through a local
 * broadcast, to open that singer's detail screen. The adapter owns no data copy: the list passed
 * in is the one displayed, and appendAll grows that same list.
 */
package br.com.fenrofen.rbt.search;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Singer;

import com.fenrofen.lib.navigation.NavigationManager;

import java.util.ArrayList;

public class SingerAdapter extends RecyclerView.Adapter<SingerAdapter.ViewHolder> implements com.fenrofen.lib.ui.list.Appendable<Singer> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        RelativeLayout mainRl;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.rbt_artistItem_name);
            mainRl = v.findViewById(R.id.rbt_artistItem_mainRl);
        }
    }

    /**
     * The constructor stores the caller's list reference as is.
     */
    private ArrayList<Singer> singers;
    private Context context;


    public SingerAdapter(Context context, ArrayList<Singer> singers) {

        this.singers = singers;
        this.context = context;
    }

    @Override
    public void appendAll(ArrayList<Singer> items) {
        // Adds to the shared list without calling any notify method.
        singers.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rbt_search_artist_item, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Sends the navigation request through the application context's LocalBroadcastManager. Only
     * receivers registered for this action in the same process see it.
     */
    private void goToSingerDetail(Singer singer) {
        Intent i = new Intent();
        i.setAction("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT");
        i.putExtra("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES", NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
        // Both putExtra calls use the same key, so this value, the translation and back-stack
        // flags combined, is the one the intent carries.
        i.putExtra("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES", NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
        // The singer travels as an extra and is read back in SingerDetailFragment with
        // getSerializable under EXTRA_ARTIST.
        i.putExtra(SingerDetailFragment.EXTRA_ARTIST, singer);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(i);

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Captured as final so the click listener opens the singer bound at this position.
        final Singer singer = singers.get(position);
        holder.title.setText(singer.getName());
        holder.mainRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                goToSingerDetail(singer);
            }
        });
    }

    @Override
    public int getItemCount() {
        return singers.size();
    }

}
