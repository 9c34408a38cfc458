/*
 * Turns the home tab list into two fixed rows: row 0 is the parent's header and row 1 is a
 * subscription footer inflated here. Tapping the footer's button builds a Bundle of register flags
 * based on whether the user is logged in, then opens the register screen with it.
 */
package br.com.fenrofen.rbt.main.home;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

public class HomeFreemiumTabAdapter extends HomeTabAdapter {

    public static final int TYPE_FOOTER_FREEMIUM = -5;

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        // Position 1 is forced to the footer type even when the parent reports the empty-list
        // type, so the footer appears in both states while row 0 keeps the parent's choice.
        if (position == 1) {
            viewType = TYPE_FOOTER_FREEMIUM;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER_FREEMIUM) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_home_freemium_tab_footer_fragment, parent, false));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, which matches the type used in
        // onCreateViewHolder, so only footer holders reach this cast.
        if (getItemViewType(position) == TYPE_FOOTER_FREEMIUM) {
            final Button btSubscribe = ((FooterViewHolder) holder).itemView.findViewById(R.id.rbt_freemium_tab_subscribe_bt);
            btSubscribe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // A logged-in user gets the upgrade flag set to true; anyone else gets the
                    // freemium flag set to false, so each tap puts exactly one key in the bundle.
                    if (UserController.getInstance().isLoggedIn()) {
                        bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                    } else {
                        bundle.putBoolean(RegisterActivity.EXTRA_KEY_IS_FREEMIUM, false);
                    }
                    RegisterActivity.startRegisterActivity(btSubscribe.getContext(), bundle);
                }
            });
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * The count is fixed at 2 whatever the inner tone list holds, so the parent's tone rows are
     * never reached: position 0 is the header and 1 the footer.
     */
    @Override
    public int getItemCount() {
        // 1 cabeçalho 1 footer
        return 2;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public FooterViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
