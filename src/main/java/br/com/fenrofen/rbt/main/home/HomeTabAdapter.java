/*
 * Wraps an EditableToneAdapter behind one header row: position 0 is a HomeTabHeadersView showing
 * music boxes and highlights, and inner item n is shown at row n+1. setData has to run before the
 * list is drawn, because getItemCount, updateItem and the close methods read the inner adapter and
 * the highlights. The header and the inner list coordinate playback: opening a tone stops the
 * header's items, and opening or playing a header item closes the open tone.
 */
package br.com.fenrofen.rbt.main.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.genericlist.DefaultBannerAdapter;
import br.com.fenrofen.rbt.main.views.HomeTabHeadersView;
import br.com.fenrofen.rbt.tone.EditableToneAdapter;
import br.com.fenrofen.rbt.tone.HeaderListener;
import br.com.fenrofen.rbt.tone.ListHeaderItem;
import br.com.fenrofen.rbt.tone.ListMusicBoxItem;
import br.com.fenrofen.rbt.tone.ToneListListener;

import java.util.ArrayList;

public class HomeTabAdapter extends DefaultBannerAdapter implements ToneListListener {

    public static final int TYPE_HEADER_1 = 0;
    protected ArrayList<ToneBox> musicBoxes;
    protected ArrayList<Tone> highlights;
    protected EditableToneAdapter musicAdapter;

    public interface HomeTabAdapterListener {
        void onCreateHeader(HomeTabHeadersView banner);
    }

    private HomeTabAdapterListener homeTabAdapterListener;

    public void setHomeTabAdapterListener(HomeTabAdapterListener homeTabAdapterListener) {
        this.homeTabAdapterListener = homeTabAdapterListener;
    }

    public HomeTabAdapter() {
        super("");
    }

    private HomeTabHeadersView homeTabHeadersView;

    /**
     * The inner adapter's open listener is attached at once, so musicAdapter must not be null;
     * after this, opening any inner item stops the running header items.
     */
    public void setData(ArrayList<ToneBox> musicBoxes, ArrayList<Tone> highlights, EditableToneAdapter musicAdapter) {
        this.musicAdapter = musicAdapter;
        this.highlights = highlights;
        this.musicBoxes = musicBoxes;
        musicAdapter.setOnItemOpenedListener(new EditableToneAdapter.OnItemOpenedListener() {
            @Override
            public void onItemOpened() {
                stopHeaders();
            }
        });

        notifyDataSetChanged();
        super.setAdapter(musicAdapter);


    }

    /**
     * The header is then built with null music boxes, because that null is passed on to
     * createMusicBox and updateDataMusicBox.
     */
    public void setData(ArrayList<Tone> highlights, EditableToneAdapter musicAdapter) {
        setData(null, highlights, musicAdapter);
    }

    public EditableToneAdapter getMusicAdapter() {
        return musicAdapter;
    }

    /**
     * Linear scan with an exact string comparison that returns the first matching index, or -1;
     * highlights must already be set.
     */
    private int findHighLight(String id) {

        for (int i = 0; i < highlights.size(); i++) {
            if (highlights.get(i).getId().compareTo(id) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean updateItem(String id) {

        // A highlight match refreshes row 0 as a whole, because every highlight is drawn inside
        // the header.
        if (findHighLight(id) != -1)
            notifyItemChanged(0);

        // The inner position is shifted by one to skip the header, e.g. inner item 3 is refreshed
        // at row 4; the method returns false on every path.
        int pos = musicAdapter.findItem(id);
        if (pos != -1) {
            notifyItemChanged(pos + 1);
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader(ViewGroup parent) {
        // The view is kept so that stopHeaders and the close methods can reach it, and the
        // listener can hook it (the fragment adds a scroll listener). The holder receives the
        // lists as they are at creation time.
        homeTabHeadersView = new HomeTabHeadersView(parent.getContext());
        if (homeTabAdapterListener != null) {
            homeTabAdapterListener.onCreateHeader(homeTabHeadersView);
        }
        return new HeaderViewHolder(homeTabHeadersView, musicBoxes, highlights);
    }

    @Override
    public int getItemCount() {
        int dataSize = 0;
        // When highlights exist, the empty flag is cleared here as a side effect and the count
        // becomes inner count + 1. If it stays empty there is a single row for the message. For
        // example, 20 tones give 21 rows.
        if (emptyList && highlights != null) {
            emptyList = false;
            dataSize = adapter.getItemCount() + 1;

        } else if (emptyList) {
            dataSize = (1);
        } else {
            dataSize = adapter.getItemCount() + 1;
        }

        return dataSize;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;

        if (position == 0) {
            type = TYPE_HEADER_1;
        }

        // While the empty flag is set, every position reports the empty-list type, including row 0.
        return emptyList ? TYPE_EMPTY_LIST_MESSAGE : type;
    }

    /**
     * This does nothing until the header has been created.
     */
    public void stopHeaders() {

        if (homeTabHeadersView != null) {
            homeTabHeadersView.stopItems();
        }
    }


    @Override
    public void updateList() {
        notifyDataSetChanged();
    }

    /**
     * The cast relies on setData having handed the parent an EditableToneAdapter.
     */
    @Override
    public void closeAll() {


        if (homeTabHeadersView != null) {
            homeTabHeadersView.stopItems();
        }
        ((EditableToneAdapter) adapter).closeAll();
    }

    public int getCurrentItemPosition() {
        // This converts the inner position to a list row, e.g. inner 5 becomes row 6.
        return (((EditableToneAdapter) adapter).getCurrentItemPosition() + 1);
    }

    public void closeCurrent(boolean animate) {

        ((EditableToneAdapter) adapter).closeCurrent(animate);
    }

    public void closeCurrent(boolean animate, int firstVisibleItem) {

        // Header items are stopped only when row 0 is not the first visible row, meaning the
        // header has scrolled away. The open tone is closed in either case.
        if (firstVisibleItem != 0) {
            if (homeTabHeadersView != null) {
                homeTabHeadersView.stopItems();
            }
        }

        closeCurrent(animate);


    }

    /**
     * Routes header events to close the open tone, then fills the view with the music boxes and
     * highlights.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HomeTabHeadersView banner;

        public HeaderViewHolder(View itemView, ArrayList<ToneBox> musicBoxes, ArrayList<Tone> highlights) {
            super(itemView);

            banner = (HomeTabHeadersView) itemView;
            banner.setHeaderListener(new HeaderListener() {
                @Override
                public void onOpen() {
                    ((EditableToneAdapter) adapter).closeCurrent();
                }

                @Override
                public void onPlay(ListHeaderItem item) {
                    HomeTabAdapter.this.closeCurrent(true);
                }

                @Override
                public void onPlay(ListMusicBoxItem item) {
                    HomeTabAdapter.this.closeCurrent(true);
                }
            });
            banner.createMusicBox(banner.getContext(), musicBoxes);
            banner.create(banner.getContext(), highlights);
        }

        /**
         * Called on each bind with the adapter's current lists, so lists replaced through setData
         * reach a header that was built with older ones.
         */
        public void bindHeader(ArrayList<ToneBox> musicBoxes, ArrayList<Tone> highlights) {

            banner.updateDataMusicBox(musicBoxes);
            banner.updateData(highlights);

        }
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder top, int position) {
        ((HeaderViewHolder) top).bindHeader(musicBoxes, highlights);
    }

    @Override
    public int addItem(Tone item) {
        return -1;
    }

    @Override
    public int removeItem(String toneID) {
        return -1;
    }

    @Override
    public int getTitlePosition() {
        return 0;
    }
}
