/*
 * Banner variant of the tone list item: it inflates the shared list item layout, gives all three
 * buttons transparent backgrounds without text colors, and reports itself as a banner so analytics
 * and broadcasts carry the "banner" tag.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import br.com.fenrofen.rbt.R;

public class ToneBannerItem extends ToneBaseListItem
{
    public ToneBannerItem(Context context) {
        super(context);
    }

    public ToneBannerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToneBannerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setButtonsResources() {
        // The six-argument overload is used, so text colors stay unset.
        buttonActivate.setStatesData(R.color.rbt_transparent, R.drawable.rbt_star_white,
                R.string.rbt_tone_list_item_activate, R.color.rbt_transparent,
                R.drawable.rbt_edit, R.string.rbt_tone_list_item_edit);

        buttonPlay.setStatesData(R.color.rbt_transparent, R.drawable.rbt_preview_icon,
                R.string.rbt_tone_preview, R.color.rbt_transparent,
                R.drawable.rbt_icon_stop, R.string.rbt_tone_stop);

        btDownload.setStatesData(R.color.rbt_transparent, R.drawable.rbt_downloaded_icon_banner,
                R.string.rbt_tone_download, R.color.rbt_transparent,
                R.drawable.rbt_icon_play, R.string.rbt_tone_play);
    }

    @Override
    protected void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This must run before super.init, which is reached from the base constructor and looks up
        // the buttons; without the inflated children those lookups would find nothing.
        inflater.inflate(R.layout.rbt_tone_base_list_item, this, true);
        super.init();
    }

    @Override
    protected boolean isBanner() {
        return true;
    }
}
