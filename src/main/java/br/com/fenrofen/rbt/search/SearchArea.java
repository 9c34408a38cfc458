/*
 * Shows another adapter's rows as one section with a header row before them and a footer row after
 * them, for use inside a parent adapter that joins several sections. The parent asks for view
 * types and binds by positions inside the section. Position 0 is the header, positions 1 to n go
 * to the wrapped adapter shifted down by one, and n+1 is the footer. View holders are chosen by
 * matching the view type against the three type ids given to the constructor.
 */
package br.com.fenrofen.rbt.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;

import com.fenrofen.lib.ui.views.DefaultFontTextView;

public class SearchArea {
    private RecyclerView.Adapter adapter;
    protected int headerType;
    protected int itemType;
    protected int footerType;

    private String headerText;
    private String footerText;
    private View.OnClickListener onFooterClickListener;

    public int getSize() {
        // Wrapped rows plus one header and one footer, so 3 tones give 5 rows.
        return adapter.getItemCount() + 1 + 1;
    }

    public SearchArea(RecyclerView.Adapter adapter, String headerText, String footerText, int headerType, int footerType, int itemType,
            View.OnClickListener onFooterClickListener) {
        this.adapter = adapter;
        this.headerType = headerType;
        this.itemType = itemType;
        this.footerType = footerType;

        this.headerText = headerText;
        this.footerText = footerText;
        this.onFooterClickListener = onFooterClickListener;
    }

    /**
     * With 3 wrapped items, 0 is the header, 1 to 3 are items and 4 is the footer; any position
     * past that also counts as the footer.
     */
    public int getItemType(int position) {
        if (position == 0) {
            return headerType;
        } else if (position <= adapter.getItemCount()) {
            return itemType;
        } else {
            return footerType;
        }
    }

    public int getItemType() {
        return itemType;
    }

    /**
     * Item type is tested first, so if ids collide the wrapped adapter wins. Null means the type
     * belongs to no row of this section, and the parent adapter then asks the next section.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            return adapter.onCreateViewHolder(parent, viewType);
        } else if (viewType == headerType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_search_result_title, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == footerType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_search_result_footer, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemType(position) == headerType) {
            ((TitleViewHolder) holder).textView.setText(headerText.toUpperCase());
        } else if (getItemType(position) == footerType) {
            ((FooterViewHolder) holder).textView.setText(footerText);
        } else {
            // Minus one for the header, so section position 1 binds the wrapped adapter's first
            // item.
            adapter.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * Not static, so its click handler can read this section's footer listener; a null listener
     * makes the click do nothing.
     */
    protected class FooterViewHolder extends RecyclerView.ViewHolder {
        DefaultFontTextView textView;

        public FooterViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.rbt_searchResultFooter_msg);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFooterClickListener != null) {
                        onFooterClickListener.onClick(view);
                    }
                }
            });
        }
    }

    protected static class TitleViewHolder extends RecyclerView.ViewHolder {
        DefaultFontTextView textView;

        public TitleViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.rbt_searchResultTitle_msg);
        }
    }
}
