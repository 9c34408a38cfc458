package br.com.fenrofen.rbt.genericlist;

import android.view.View;

import br.com.fenrofen.rbt.R;

import com.fenrofen.lib.ui.list.ErrorStatusView;

public class RbtErrorStatus {
    /**
     * Applies the register screens' connection message and retry button, the home screen's generic
     * message, and enables the home option. Then it either builds the views on first display or
     * refreshes views that are already visible.
     */
    public static void showDefaultError(ErrorStatusView errorStatusView, View.OnClickListener onClickListener, boolean hasNetwork, int status){
        errorStatusView.setHasNetwork(hasNetwork);
        errorStatusView.setStatus(status);
        errorStatusView.setCanShowHome(true);

        errorStatusView.setConnectionErrorMsgResId(R.string.status_list_connection_error_register);
        errorStatusView.setGenericErrorMsgResId(R.string.status_list_generic_error_home);
        errorStatusView.setGenericButtonTextResId(R.string.status_list_error_bt_register);

        // loadViews runs only while the view is hidden. A visible view keeps its views and only
        // refreshes its status.
        if(errorStatusView.getVisibility() !=  View.VISIBLE){
            errorStatusView.loadViews(-1);
            errorStatusView.setVisibility(View.VISIBLE);
        } else {
            errorStatusView.updateStatus();
        }
        // The button listener is replaced on every call.
        errorStatusView.setOnButtonClickListener(onClickListener);
    }
}
