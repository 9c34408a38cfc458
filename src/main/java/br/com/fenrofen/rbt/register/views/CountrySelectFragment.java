/*
 * Full-screen dialog where the user picks one of five countries. The back key can't close it. A
 * countryCode argument, if present, highlights the matching row. Tapping a row stores that country
 * in ConfigController, starts push registration and preloads the phone handler. It then sends a
 * local broadcast so listeners can react, and dismisses itself.
 */
package br.com.fenrofen.rbt.register.views;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;

import com.fenrofen.lib.pushing.PushingController;

public class CountrySelectFragment extends DialogFragment {
    /**
     * Action of the local broadcast sent once a country is stored; only receivers registered
     * through LocalBroadcastManager get it.
     */
    public static final String LOCAL_BROADCAST_COUNTRY_SELECTED_ACTION = "br.com.fenrofen.rbt.main.LOCAL_BROADCAST_COUNTRY_SELECTED_ACTION";

    /**
     * Two-letter codes stored as the country string and compared case-insensitively with the
     * countryCode argument.
     */
    private static final String GUATEMALA = "GT";
    private static final String HONDURAS = "HN";
    private static final String COSTA_RICA = "CR";
    private static final String NICARAGUA = "NI";
    private static final String EL_SALVADOR = "SV";

    /**
     * params may be null, in which case no row is highlighted; the tag CountrySelectDialog
     * identifies the dialog in the fragment manager.
     */
    public static void showDialog(FragmentManager fragmentManager, Bundle params) {

        CountrySelectFragment dialogCountrySelectFragment = new CountrySelectFragment();

        dialogCountrySelectFragment.setArguments(params);
        dialogCountrySelectFragment.show(fragmentManager, "CountrySelectDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a no-title full-screen theme makes the dialog cover the whole screen
        // without a frame.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rbt_country_select_layout, container, false);

        View elSaldor = rootView.findViewById(R.id.select_country_dialog_el_salvador);
        View guatemala = rootView.findViewById(R.id.select_country_dialog_guatemala);
        View honduras = rootView.findViewById(R.id.select_country_dialog_honduras);
        View nicaragua = rootView.findViewById(R.id.select_country_dialog_nicaragua);
        View costaRica = rootView.findViewById(R.id.select_country_dialog_costa_rica);

        Bundle bundle = getArguments();

        // At most one row matches, case-insensitively: "cr" highlights Costa Rica, while a null or
        // unknown code highlights nothing, since equalsIgnoreCase returns false for them.
        if (bundle != null && bundle.containsKey("countryCode")) {
            String country = bundle.getString("countryCode");
            if (COSTA_RICA.equalsIgnoreCase(country)) {
                costaRica.setBackgroundResource(R.color.rbt_primary_color_transparent);
            }
            if (EL_SALVADOR.equalsIgnoreCase(country)) {
                elSaldor.setBackgroundResource(R.color.rbt_primary_color_transparent);
            }
            if (GUATEMALA.equalsIgnoreCase(country)) {
                guatemala.setBackgroundResource(R.color.rbt_primary_color_transparent);
            }
            if (HONDURAS.equalsIgnoreCase(country)) {
                honduras.setBackgroundResource(R.color.rbt_primary_color_transparent);
            }
            if (NICARAGUA.equalsIgnoreCase(country)) {
                nicaragua.setBackgroundResource(R.color.rbt_primary_color_transparent);
            }
        }

        // Each row passes its fixed code to countrySelected, so any tap ends the dialog.
        costaRica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countrySelected(COSTA_RICA);
            }
        });

        elSaldor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countrySelected(EL_SALVADOR);
            }
        });

        guatemala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countrySelected(GUATEMALA);
            }
        });

        honduras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countrySelected(HONDURAS);
            }
        });

        nicaragua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countrySelected(NICARAGUA);
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The empty onBackPressed swallows the back key, so the user can't leave with back;
        // tapping a country is what dismisses it.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //Do nothing;
            }
        };

        return dialog;
    }

    private void countrySelected(String country) {
        // The country is stored before push registration, the handler preload and the broadcast
        // run, so the broadcast only fires after the value is saved.
        ConfigController.getInstance().setCountryString(getContext(), country);

        registerDeviceForPush();
        //preload PhoneHandler instance
        RbtPhoneFactory.getCreateHandlerInstance(getContext());

        Intent localIntent = new Intent();
        localIntent.setAction(LOCAL_BROADCAST_COUNTRY_SELECTED_ACTION);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);

        // dismissAllowingStateLoss still dismisses after the host's state has been saved, where
        // plain dismiss would throw; the dismissal may then be lost if state is restored.
        dismissAllowingStateLoss();
    }

    private void registerDeviceForPush() {
        // getActivity() is used directly, so this needs the fragment to be attached; the
        // application context is handed to the push controller.
        PushingController.tryConnect(getActivity().getApplicationContext(), RbtRegistrationIntentService.class);
    }

}
