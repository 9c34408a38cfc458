/*
 * Shows the help menu and wires each entry to a screen that the host activity opens with a
 * translation transition and a back-stack entry, so Back returns here. A resource flag can hide
 * the plan entry. Otherwise its target depends on login state and subscription kind, and a guest
 * is shown a register dialog with the plan screen stored for later. The tutorial entry opens
 * TutorialActivity only when a stored preference does not disable it and a resource flag allows
 * embedded video. The method ends by setting the toolbar and drawer for a top-level screen.
 */
package br.com.fenrofen.rbt.main.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.navigation.NavigationManager;

public class HelpFragment extends MainBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rbt_help_fragment, null);

        rootView.findViewById(R.id.rbt_help_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two flags are OR-ed so a single call both animates the change and adds it to
                // the back stack.
                mActivity.goToFragment(MainFragments.FAQ, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });



        View view = rootView.findViewById(R.id.rbt_help_plan);

        // When this flag is true the entry is removed from the layout and never gets a click
        // listener.
        if (getResources().getBoolean(R.bool.enable_subscription_link_on_drawer_menu)) {
            view.setVisibility(View.GONE);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserController.getInstance().isLoggedIn()) {
                        // Logged-in users go to the freemium plan screen or the regular plan
                        // screen, depending on their subscription kind.
                        if (UserController.getInstance().isFreemiumSubscription()) {
                            mActivity.goToFragment(MainFragments.PLAN_FREEMIUM, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                        } else {
                            mActivity.goToFragment(MainFragments.PLAN, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                        }
                    } else {
                        // Guests first have PLAN saved as the screen to reach, then see the
                        // register dialog, whose dismiss callback does nothing here whether
                        // confirmed or not.
                        mActivity.saveGoToScree(MainFragments.PLAN);
                        MainGoToRegisterDialog.showGoToRegisterDialog(getActivity(), getActivity().getSupportFragmentManager(), new MainGoToRegisterDialog.GoToRegisterDialogListener() {
                            @Override
                            public void onDismiss(boolean isConfirmed) {
                            }
                        });
                    }
                }
            });
        }


        rootView.findViewById(R.id.rbt_help_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToFragment(MainFragments.ABOUT, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });

        rootView.findViewById(R.id.rbt_help_suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other entries, this one passes a new fragment instance instead of a
                // MainFragments value.
                mActivity.goToFragment(new HelpToneSuggestionFragment(), null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });

        rootView.findViewById(R.id.rbt_help_report_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToFragment(MainFragments.REPORT_ERROR, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });

        rootView.findViewById(R.id.rbt_help_users_sugestions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToFragment(MainFragments.SUGGESTIONS, null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });


        // hide the tutorial entry if the tutorial is disabled or the embedded video is not allowed
        View tutorial = rootView.findViewById(R.id.rbt_help_tutorial);
        // The preference defaults to false, so the entry stays unless the key was stored as true
        // or the resource flag is false.
        if ((RbtPreferences.getPreferenceBoolean(getContext(), "KEY_DISABLE_TUTORIAL", false))
                || (!getResources().getBoolean(R.bool.allow_embedded_video_tutorial))) {
            tutorial.setVisibility(View.GONE);
        } else {
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), TutorialActivity.class));
                }
            });
        }

        mActivity.hideLogo();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_help_fragment_title);
        // Unlike the form screens, the drawer stays unlocked here and its indicator is shown.
        mActivity.unlockDrawer();
        mActivity.enableDrawerIndicator();
        mActivity.lockBar();
        mActivity.hideSearch();

        return rootView;
    }
}
