/*
 * Wraps another RecyclerView adapter so that its rows appear under a banner image and a title row.
 * Positions 0 and 1 are always the banner and the title. After them come either the inner
 * adapter's items, shifted by two, or a single empty-list message row when the empty flag is set.
 * onCreateViewHolder and onBindViewHolder route on the view type that getItemViewType derives from
 * position, and they delegate item rows to the inner adapter.
 */
package br.com.fenrofen.rbt.genericlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.ui.ImageDownloader;

import com.fenrofen.lib.ui.views.DefaultFontTextView;
import com.fenrofen.lib.utils.MLog;

public class DefaultBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Negative values mark the wrapper's own row types. Item rows are created by the inner
     * adapter, which always receives TYPE_ITEM as its view type rather than any type of its own.
     */
    protected static final int TYPE_HEADER =  -4;
    protected static final int TYPE_TITLE =  -3;
    protected static final int TYPE_ITEM = -2 ;
    protected static final int TYPE_EMPTY_LIST_MESSAGE = -1 ;
    protected boolean emptyList = false ;

    private String banner;
    protected RecyclerView.Adapter adapter ;

    private String title;

    public DefaultBannerAdapter(String banner){
        this.banner = banner;
    }

    /**
     * The empty state is decided here from the current item count. Later changes in the inner
     * adapter do not update it unless setEmptyList is called. Call this before getItemCount is
     * used on a non-empty list, because that method reads adapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        if(adapter.getItemCount() == 0){
            setEmptyList();
        }else{
            emptyList = false;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_ITEM){
            return adapter.onCreateViewHolder(parent, viewType);
        }else if(viewType == TYPE_TITLE){
            View title = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_search_result_title, parent, false);
            return new TitleViewHolder(title);
        }else if(viewType == TYPE_EMPTY_LIST_MESSAGE){
            View genericListStatusItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_list_status_item, parent, false);
            return new EmptyListItemViewHolder(genericListStatusItem);
        }
        // Any type not matched above, which in practice is TYPE_HEADER, gets the banner holder.
        return onCreateHeader(parent) ;
    }

    protected static class EmptyListItemViewHolder extends RecyclerView.ViewHolder {

        private DefaultFontTextView textView;

        public EmptyListItemViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.genericListStatusItem_tv);
        }
    }

    protected static class TitleViewHolder extends RecyclerView.ViewHolder {

        DefaultFontTextView textView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.rbt_searchResultTitle_msg);
        }
    }

    /**
     * Overridable header factory. A subclass that returns a different holder type must also
     * override bindHeader, because bindHeader casts the holder to BannerViewHolder.
     */
    public RecyclerView.ViewHolder onCreateHeader(ViewGroup parent) {
        View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_generic_banner, parent, false);
        return new BannerViewHolder(bannerView);
    }

    private class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView main ;
        public BannerViewHolder(View itemView) {
            super(itemView);
            this.main = itemView.findViewById(R.id.rbt_simpleBanner_banner);
        }
    }

    public void bindHeader(RecyclerView.ViewHolder holder, int position){
        BannerViewHolder viewHolder = (BannerViewHolder) holder;
        // The placeholder is set first so that a recycled holder never shows an earlier image
        // while the download runs, and it stays in place when banner is null.
        viewHolder.main.setImageResource(R.drawable.rbt_rect_place_holder);
        if(banner != null){
            ImageDownloader.getInstance().download(banner, viewHolder.main, R.drawable.rbt_rect_place_holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(getItemViewType(position) == TYPE_TITLE){
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.textView.setText(title);
        }else if(getItemViewType(position) == TYPE_ITEM){
            // The title is at position 1, so the inner index is position - 2. For example, adapter
            // position 5 binds inner item 3.
            adapter.onBindViewHolder(holder, position - (getTitlePosition() + 1)) ;
        }else if(getItemViewType(position) == TYPE_EMPTY_LIST_MESSAGE){
            // The empty message row gets no data here, only a log call.
            MLog.temp("TYPE_EMPTY_LIST_MESSAGE");
        } else {
            bindHeader(holder, position);
        }
    }

    public void setEmptyList(){
        emptyList = true ;
    }

    public void setEmptyList(boolean emptyList) {
        this.emptyList = emptyList;
    }

    public int getItemCount(){
        // Three rows: header, title and message.
        if(emptyList) return 3;
        // Banner plus inner items plus title; an inner adapter with 4 items gives 6 rows.
        return 1 + adapter.getItemCount() + 1 ;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER ;
        if(position == 1) return TYPE_TITLE;
        if(emptyList){
            return TYPE_EMPTY_LIST_MESSAGE ;
        }
        return TYPE_ITEM;
    }

    public int getTitlePosition() {
        return 1;
    }
}
