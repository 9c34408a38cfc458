/*
 * Builds a black-backed column of tone header rows and music box rows inside one inner
 * RelativeLayout, each row preceded by a colored separator. Rows are chained with BELOW rules
 * through sequential view ids. createMusicBox records where its chain ended, so a later create
 * continues below it and calling createMusicBox first stacks the boxes above the headers.
 * setHeaderListener must come before the create calls, as each row takes the wrapped listener when
 * it is built. updateData and updateDataMusicBox rebind rows by index, and the stop methods stop
 * either all header rows or all but the one that just started.
 */
package br.com.fenrofen.rbt.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.tone.HeaderListener;
import br.com.fenrofen.rbt.tone.ListHeaderItem;
import br.com.fenrofen.rbt.tone.ListMusicBoxItem;

import java.util.ArrayList;

public class HomeTabHeadersView extends RelativeLayout
{
    private RelativeLayout headersLayout;
    private ListHeaderItem[] listHeaderItems;
    private ListMusicBoxItem[] listMusicBoxItems;
    private HeaderListener mHeaderListener;
    /**
     * Id of the last music box row, where create chains its first separator; it stays 0 when no
     * music boxes exist, so headers then start at the top.
     */
    private int lastBelowId = 0;

    public HomeTabHeadersView(Context context)
    {
        super(context);
        init();
    }

    public HomeTabHeadersView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HomeTabHeadersView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setBackgroundColor(getContext().getResources().getColor(R.color.rbt_black));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // All rows go into this inner layout rather than into the view itself, so
        // setForegroundAlpha fades them while the black background stays opaque.
        headersLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams headersLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The inner layout is pinned to the top.
        headersLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        headersLayout.setLayoutParams(headersLayoutParams);

        addView(headersLayout);
    }

    public void setForegroundAlpha(float alpha)
    {
        headersLayout.setAlpha(alpha);
    }

    public void setHeaderListener(final HeaderListener headerListener)
    {
        // Wraps the caller's listener: a header play also stops every other header item, while
        // onOpen and music box plays are passed through unchanged.
        mHeaderListener = new HeaderListener() {
            @Override
            public void onOpen()
            {
                headerListener.onOpen();
            }

            @Override
            public void onPlay(ListHeaderItem listHeaderItem)
            {
                headerListener.onPlay(listHeaderItem);
                stopItemsBut(listHeaderItem);
            }

            @Override
            public void onPlay(ListMusicBoxItem listMusicBoxItem)
            {
                headerListener.onPlay(listMusicBoxItem);
            }
        };
    }

    /**
     * The height argument is a dimension resource id, turned into pixels here.
     */
    private View addSeparator(Context context, int height)
    {
        View separator = new View(context);
        height = (int)(getResources().getDimension(height));
        separator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        separator.setBackgroundColor(context.getResources().getColor(R.color.rbt_secondary_color));

        return separator;
    }

    public void updateData(ArrayList<Tone> listHeader)
    {
        if(listHeader == null || listHeader.size() == 0)
        {
            return;
        }

        for(int i=0; i<listHeader.size(); i++)
        {
            // Binds tone i to the row built at index i by create, which must have run first with
            // at least as many tones.
            listHeaderItems[i].onBindViewHolder(listHeader.get(i));
        }
    }

    public void updateDataMusicBox(ArrayList<ToneBox> listHeader)
    {
        if(listHeader == null || listHeader.size() == 0)
        {
            return;
        }

        for(int i=0; i<listHeader.size(); i++)
        {
            listMusicBoxItems[i].onBindViewHolder(listHeader.get(i));
        }
    }

    private void addHeaderView(View view, int belowId)
    {
        // Reuses the view's own params so the BELOW rule lands on them; the cast needs
        // RelativeLayout.LayoutParams, which addSeparator builds. A belowId of -1 adds no rule.
        RelativeLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
        if(belowId != -1) {
            lp.addRule(RelativeLayout.BELOW, belowId);
        }
        headersLayout.addView(view);
        view.setLayoutParams(lp);
    }

    public void create(Context context, ArrayList<Tone> listHeader)
    {
        if(listHeader == null || listHeader.size() == 0)
        {
            return;
        }

        listHeaderItems = new ListHeaderItem[listHeader.size()];

        // Ids run on by one per view, from 1, as id 0 is no view for a BELOW rule. Starting at 0,
        // two items give separator 1, item 2, separator 3, item 4. After two music boxes this
        // starts at 4, so the first separator gets 5.
        int itemId = lastBelowId;

        for(int i=0; i<listHeader.size(); i++)
        {
            // The first separator uses the thick stroke dimension and later ones the thin one;
            // otherwise both branches do the same thing.
            if(i == 0)
            {
                View separator = addSeparator(context, R.dimen.rbt_header_white_thick_stroke_height);
                addHeaderView(separator, itemId);
                itemId++;
                separator.setId(itemId);
            } else
            {
                View separator = addSeparator(context, R.dimen.rbt_header_white_stroke_height);
                addHeaderView(separator, itemId);
                itemId++;
                separator.setId(itemId);
            }

            listHeaderItems[i] = new ListHeaderItem(context);
            // Takes mHeaderListener as it is now; a later setHeaderListener doesn't reach rows
            // already built.
            listHeaderItems[i].setHeaderListener(mHeaderListener);
            addHeaderView(listHeaderItems[i], itemId);
            itemId++;
            listHeaderItems[i].setId(itemId);
        }
    }

    public void createMusicBox(Context context, ArrayList<ToneBox> listHeader)
    {
        if(listHeader == null || listHeader.size() == 0)
        {
            return;
        }

        listMusicBoxItems = new ListMusicBoxItem[listHeader.size()];

        // Always starts at 0 (below no view), so music boxes begin at the top.
        int itemId = 0;

        for(int i=0; i<listHeader.size(); i++)
        {
            if(i == 0)
            {
                View separator = addSeparator(context, R.dimen.rbt_header_white_thick_stroke_height);
                addHeaderView(separator, itemId);
                itemId++;
                separator.setId(itemId);
            }
            else
            {
                View separator = addSeparator(context, R.dimen.rbt_header_white_stroke_height);
                addHeaderView(separator, itemId);
                itemId++;
                separator.setId(itemId);
            }

            listMusicBoxItems[i] = new ListMusicBoxItem(context);
            listMusicBoxItems[i].setHeaderListener(mHeaderListener);
            addHeaderView(listMusicBoxItems[i], itemId);
            itemId++;
            listMusicBoxItems[i].setId(itemId);
        }

        // Stored so a later create starts its chain below the last music box row.
        lastBelowId = itemId;
    }

    public void stopItems()
    {
        // Does nothing before create has built any rows.
        if(listHeaderItems == null) return;

        for(ListHeaderItem item : listHeaderItems)
        {
            item.stop();
        }
    }

    public void stopItemsBut(ListHeaderItem listHeaderItem)
    {
        if(listHeaderItems == null) return;

        for(ListHeaderItem item : listHeaderItems)
        {
            // Compared by reference, so only the exact item that started playing keeps playing.
            if(item != listHeaderItem)
            {
                item.stop();
            }
        }
    }


}
