/*
 * Shows the empty, no-network or generic-error state of a list as a message with an icon above it
 * and an optional button. The constructors fill the resource ids with defaults, and the setters
 * change them along with the status, network and home flags. loadViews then inflates the layout,
 * sizes the view and wires the button, and it ends with updateStatus, which picks the text and
 * icon from those flags. The setters must run before loadViews, and updateStatus must not run
 * before it, because textView and btHome stay null until loadViews finds them.
 */
package com.fenrofen.lib.ui.list;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.views.DefaultFontButton;
import com.fenrofen.lib.ui.views.DefaultFontTextView;
import com.fenrofen.libdownload.R;

public class BaseErrorStatusView extends LinearLayout {

    public static String HOME_BUTTON_PRESSED = "com.fenrofen.lib.ui.list.BaseErrorStatusView.HOME_BUTTON_PRESSED";

    private DefaultFontTextView textView;
    private DefaultFontButton btHome;
    /**
     * The status is compared only with HttpResponse.RESPONSE_CODE_204; any other value counts as a
     * generic error.
     */
    private int status;
    protected int emptyMsgResId;
    protected int emptyImageResId;
    private boolean hasNetwork;
    private int connectionErrorMsgResId;
    private int genericErrorMsgResId;
    /**
     * Decides last whether the button is shown, whatever the status branch chose.
     */
    private boolean canShowHome;
    private View.OnClickListener buttonClickListener;
    private int genericButtonTextResId;

    public BaseErrorStatusView(Context context) {
        super(context);
        init();
    }

    public BaseErrorStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseErrorStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setGenericErrorMsgResId(int genericErrorMsgResId) {
        this.genericErrorMsgResId = genericErrorMsgResId;
    }

    public void setConnectionErrorMsgResId(int connectionErrorMsgResId) {
        this.connectionErrorMsgResId = connectionErrorMsgResId;
    }

    public void setGenericButtonTextResId(int genericButtonTextResId) {
        this.genericButtonTextResId = genericButtonTextResId;
    }

    /**
     * Gives every resource id a usable default so the view works with no setter called;
     * ErrorStatusView may replace the empty ids from XML after this runs.
     */
    private void init() {
        this.emptyMsgResId = R.string.status_list_empty_list_mesg;
        this.emptyImageResId = R.drawable.status_list_generic_error;
        this.connectionErrorMsgResId = R.string.status_list_connection_error;
        this.genericErrorMsgResId = R.string.status_list_generic_error_home;
        this.genericButtonTextResId = R.string.status_list_bt_home_text;
    }

    public void setOnButtonClickListener(View.OnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * A height of -1 keeps the current layout height. ErrorListAdapter passes the list's height,
     * so the error row fills the list area. The layout is inflated into this view itself.
     */
    public void loadViews(int rootViewHeight) {
        LayoutInflater.from(getContext()).inflate(R.layout.generic_error_list_item, this, true);
        if (rootViewHeight != -1) {
            if (getLayoutParams() == null) {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootViewHeight));
            } else {
                getLayoutParams().height = rootViewHeight;
            }
        }
        textView = findViewById(R.id.genericErrorListItem_tvErrorMessage);
        btHome = findViewById(R.id.genericErrorListItem_btHome);
        // The broadcast goes out on every press, whether or not a click listener is set, so local
        // receivers of HOME_BUTTON_PRESSED hear it either way.
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(HOME_BUTTON_PRESSED));
                if (buttonClickListener != null) {
                    buttonClickListener.onClick(view);
                }
            }
        });
        updateStatus();
    }

    /**
     * Missing network takes precedence over any status. A 204 status shows the empty message with
     * the image that can be configured. Any other status shows the generic error, which always
     * uses the fixed drawable.
     */
    public void updateStatus() {
        if (!hasNetwork) {
            textView.setText(connectionErrorMsgResId);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.status_list_connection_error, 0, 0);
            btHome.setVisibility(GONE);
        } else {
            //Tenemos red
            if (status == HttpResponse.RESPONSE_CODE_204) {
                textView.setText(emptyMsgResId);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, emptyImageResId, 0, 0);
                btHome.setVisibility(GONE);
            } else {
                textView.setText(genericErrorMsgResId);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.status_list_generic_error, 0, 0);
                btHome.setVisibility(VISIBLE);
                btHome.setText(genericButtonTextResId);
            }
        }

        // This overrides the visibility chosen above. For example, with hasNetwork false and
        // canShowHome true, the button is shown even though the no-network branch hid it; its text
        // is then whatever the layout or an earlier generic-error update set.
        if (canShowHome) {
            btHome.setVisibility(VISIBLE);
        } else {
            btHome.setVisibility(GONE);
        }
    }

    public void setEmptyImageResId(int emptyImageResId) {
        this.emptyImageResId = emptyImageResId;
    }

    public void setEmptyMsgResId(int emptyMsgResId) {
        this.emptyMsgResId = emptyMsgResId;
    }

    /**
     * Like the other setters here, this only stores the value; the view changes at the next
     * updateStatus or loadViews.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setHasNetwork(boolean hasNetwork) {
        this.hasNetwork = hasNetwork;
    }

    public void setCanShowHome(boolean canShowHomeOnError) {
        this.canShowHome = canShowHomeOnError;
    }
}
