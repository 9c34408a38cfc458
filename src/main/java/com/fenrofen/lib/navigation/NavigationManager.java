/*
 * Tracks fragment transactions per flow id alongside the FragmentManager back stack and keeps the
 * two in step. goToFragment commits an add or replace, records the fragment's simple class name in
 * the flow and broadcasts the flow's current screen. doBack removes records until it finds a name
 * to unwind, pops the FragmentManager back stack up to and including that name, and broadcasts
 * again. goHome trims a flow to its first record and empties the back stack; flows are created on
 * first use and dropped when their records run out.
 */
package com.fenrofen.lib.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrofen.lib.utils.MLog;
import com.fenrofen.libdownload.R;

import java.util.ArrayList;

/**
 * @brief Class for transaction management through application
 * it keeps its own stack of fragment references per flow next to the
 * standard fragment backstack.
 */
public class NavigationManager {
    /**
     * Action of the local broadcast sent after navigation steps; BROADCAST_EXTRA_FRAGMENT_NAME
     * carries the flow's current fragment name.
     */
    public static final String BROADCAST_CURRENT_SCREEN = "com.fenrofen.lib.navigation.BROADCAST_CURRENT_SCREEN";
    public static final String BROADCAST_EXTRA_FRAGMENT_NAME = "BROADCAST_EXTRA_FRAGMENT_NAME";
    /**
     * Flag bits for goToFragment, combined with OR: FRAG_TRANS_TRANSLATION |
     * FRAG_TRANS_ADD_BACK_STACK gives 0x06, a slide animation, a replace, and a record counted as
     * a back step.
     */
    public static final int FRAG_TRANS_ALPHA = 0x01;
    public static final int FRAG_TRANS_TRANSLATION = 0x02;
    public static final int FRAG_TRANS_ADD_BACK_STACK = 0x04;
    public static final int FRAG_TRANS_ADD_INSTEAD_OF_REPLACE = 0x08;
    public static final int FRAG_TRANS_IS_TOP = 0x10;
    private static final String TAG = NavigationManager.class.getCanonicalName();

    /**
     * One navigation flow: its records in push order, where the last entry is the current screen.
     */
    private static class Flow {
        int flowId;
        ArrayList<FragmentReference> fragmentReferences;

        public Flow(int flowId, ArrayList<FragmentReference> fragmentReferences) {
            this.flowId = flowId;
            this.fragmentReferences = fragmentReferences;
        }

        public void addName(String name, boolean addToBackStack) {
            fragmentReferences.add(new FragmentReference(name, addToBackStack));
        }

        public String getCurrentName() {
            if (fragmentReferences.size() == 0) {
                return null;
            }
            return fragmentReferences.get(fragmentReferences.size() - 1).name;
        }

        /**
         * Removes the records that one back step undoes and returns the name to pop to. Walking
         * from the end, same-named back-stack records are dropped until a different back-stack
         * record stops the walk, while non-back-stack records are dropped and the returned name
         * moves to them. Example [A(back), B(no), C(no)]: C is dropped, B is dropped and becomes
         * the name, A stops the walk, so B is returned and [A] remains.
         */
        public String removeCurrentFragmentReference(boolean notRemoveLast) {
            if (fragmentReferences.size() == 0) {
                return null;
            }

            FragmentReference poppedReference = null;

            for (int i = fragmentReferences.size() - 1; i >= 0; i--) {

                FragmentReference reference = fragmentReferences.get(i);

                if (poppedReference == null) {
                    poppedReference = reference;
                }

                if (fragmentReferences.get(i).addBackStack) {
                    if (poppedReference.name.equals(reference.name)) {
                        fragmentReferences.remove(i);
                    } else {
                        break;
                    }
                } else {
                    if (i > 0) {
                        if (poppedReference.name.equals(reference.name)) {
                            //Do nothing
                        } else {
                            poppedReference = reference;
                        }
                        fragmentReferences.remove(i);
                    } else {
                        // The bottom record is kept when notRemoveLast is set, so the flow keeps
                        // its first screen; otherwise it is dropped as well.
                        if (!notRemoveLast) {
                            fragmentReferences.remove(i);
                        }
                        break;
                    }
                }
            }

            if (poppedReference == null) {
                return null;
            }
            return poppedReference.name;
        }

        /**
         * Counts only records flagged for the back stack, e.g. [A(no), B(back), C(back)] gives 2.
         */
        public int getNamesCount() {
            if (fragmentReferences == null) {
                return 0;
            }

            int count = 0;
            for (FragmentReference reference : fragmentReferences) {
                if (reference.addBackStack) {
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * addBackStack comes from FRAG_TRANS_ADD_BACK_STACK and does not depend on whether the
     * FragmentManager got an entry, which FRAG_TRANS_IS_TOP decides.
     */
    private static class FragmentReference {
        public String name;
        boolean addBackStack;

        FragmentReference(String name, boolean addBackStack) {
            this.name = name;
            this.addBackStack = addBackStack;
        }
    }

    /**
     * Flows in creation order; a flow is only created when its id is missing, so ids stay unique.
     */
    private ArrayList<Flow> flows = new ArrayList<>();

    /**
     * Instances come from subclasses or this package, and each one holds its own flows.
     */
    protected NavigationManager() {

    }

    public void clearAll() {
        flows.clear();
    }

    public void clear(int flowId) {
        for (int i = 0; i < flows.size(); i++) {
            if (flows.get(i).flowId == flowId) {
                flows.remove(i);
                break;
            }
        }
    }

    private Flow getFlowById(int flowId) {
        for (Flow flow : flows) {
            if (flow.flowId == flowId) {
                return flow;
            }
        }
        return null;
    }

    public int getTransactionsCount(int flowId) {
        Flow flow = getFlowById(flowId);
        if (flow != null) {
            return flow.getNamesCount();
        } else {
            return 0;
        }
    }

    /**
     * Appends to the flow with this id, or creates that flow with this record as its only entry.
     */
    private void addCurrentTransaction(int flowId, String name, boolean addToBackStack) {
        for (Flow flow : flows) {
            if (flow.flowId == flowId) {
                flow.addName(name, addToBackStack);
                return;
            }
        }

        ArrayList<FragmentReference> arrayList = new ArrayList<>();
        arrayList.add(new FragmentReference(name, addToBackStack));
        flows.add(new Flow(flowId, arrayList));
    }

    public String getCurrentName(int flowId) {
        Flow flow = getFlowById(flowId);
        if (flow != null) {
            return flow.getCurrentName();
        }

        return null;
    }

    private String removeCurrentFragmentReference(int flowId) {
        for (int i = 0; i < flows.size(); i++) {
            if (flows.get(i).flowId == flowId) {
                // Only the flow at list index 0 keeps a non-back-stack bottom record; other flows
                // lose it on the last back step.
                String name = flows.get(i).removeCurrentFragmentReference((i == 0 ? true : false));

                //remove if needed
                if (flows.get(i).fragmentReferences.size() == 0) {
                    // An emptied flow is dropped, so a later goToFragment with this id starts a
                    // fresh flow.
                    flows.remove(i);
                }

                return name;
            }
        }

        return null;
    }

    /**
     * Adds or replaces the fragment in the given container, with alpha or translation
     * animation depending on the flags, and records it in the given flow.
     */
    public void goToFragment(Context context, FragmentManager manager, Fragment instanceFragment, Bundle arguments,
                             int backStackPosition, int flags, int flowId) {
        FragmentTransaction transaction = manager.beginTransaction();

        if (arguments != null) {
            instanceFragment.setArguments(arguments);

        }
        // Alpha wins when both animation bits are set; with neither, no custom animation is set.
        if ((flags & FRAG_TRANS_ALPHA) == FRAG_TRANS_ALPHA) {
            transaction.setCustomAnimations(R.anim.alpha_enter_anim, R.anim.alpha_exit_anim,
                    R.anim.alpha_enter_anim, R.anim.alpha_exit_anim);

        } else if ((flags & FRAG_TRANS_TRANSLATION) == FRAG_TRANS_TRANSLATION) {
            transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim,
                    R.anim.enter_back_anim, R.anim.exit_back_anim);

        }


        // backStackPosition is passed as the container view id for the add or replace.
        if ((flags & FRAG_TRANS_ADD_INSTEAD_OF_REPLACE) == FRAG_TRANS_ADD_INSTEAD_OF_REPLACE) {
            transaction.add(backStackPosition, instanceFragment);
        } else {
            transaction.replace(backStackPosition, instanceFragment);
        }

        String name = getFragmentName(instanceFragment);
        // The record is added before the broadcast below, so the broadcast already names the new
        // fragment.
        if ((flags & FRAG_TRANS_ADD_BACK_STACK) == FRAG_TRANS_ADD_BACK_STACK) {
            addCurrentTransaction(flowId, getFragmentName(instanceFragment), true);
        } else {
            addCurrentTransaction(flowId, getFragmentName(instanceFragment), false);
        }


        // Without FRAG_TRANS_IS_TOP the transaction goes on the FragmentManager back stack under
        // the fragment's simple class name, which doBack later pops to by name.
        if ((flags & FRAG_TRANS_IS_TOP) != FRAG_TRANS_IS_TOP) {
            transaction.addToBackStack(name);
        }

        transaction.commit();

        sendCurrentScreenBroadcast(context, flowId);
    }


    /**
     * @brief Method will do the back transaction of fragment backstack
     * @return false if back does not exist and cannot be done
     */
    public boolean doBack(Context context, FragmentManager manager, int flowId) {
        String name;
        // Pops the FragmentManager back stack down to and including the most recent entry with the
        // returned name, matching the records already removed.
        if ((name = removeCurrentFragmentReference(flowId)) != null) {
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            sendCurrentScreenBroadcast(context, flowId);
            return true;
        }

        // Nothing was removed, so nothing is popped; the broadcast fires only if the flow still
        // names a current screen.
        sendCurrentScreenBroadcast(context, flowId);
        return false;
    }

    private void sendCurrentScreenBroadcast(Context context, final int flowId) {
        // Nothing is sent when the flow is missing or empty; the broadcast stays inside the app
        // process.
        final String currentName = getCurrentName(flowId);
        if (currentName != null) {
            Intent intent = new Intent(BROADCAST_CURRENT_SCREEN);
            intent.putExtra(BROADCAST_EXTRA_FRAGMENT_NAME, currentName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Does nothing for an unknown flow id. Otherwise the flow is cut to its first record, the
     * whole FragmentManager back stack is popped immediately one entry at a time until none
     * remain, and the first record is broadcast as current.
     */
    public void goHome(int flowId, Context context, FragmentManager fragmentManager) {
        Flow flow = getFlowById(flowId);
        if(flow != null) {
            //need to get first entry for Homescreen !
            if ((flow.fragmentReferences != null) && (flow.fragmentReferences.size() > 0)) {
                ArrayList<FragmentReference> references = flow.fragmentReferences;

                // Captured before the loop below removes an entry, so the first record survives
                // even when it is the one removed.
                FragmentReference firstReference = references.get(0);

                String name = "";

                for (int i = 0; i < flow.fragmentReferences.size(); i++) {
                    if (flow.fragmentReferences.get(i).addBackStack) {
                        name = flow.fragmentReferences.get(i).name;
                        flow.fragmentReferences.remove(i);
                        break;
                    }
                }

                flow.fragmentReferences.clear();
                flow.fragmentReferences.add(firstReference);
            }

            while (fragmentManager.popBackStackImmediate()) ;


            sendCurrentScreenBroadcast(context, flowId);
        }
    }

    /**
     * Fragments of the same class share this name, so their records and back stack entries are
     * matched together.
     */
    private static String getFragmentName(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    /**
     * Debug dump of the back stack size, the records of the first flow in the list and the current
     * name of flow id 0.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void printNavigationLog(final String caller, final FragmentManager fragmentManager) {
        String str = "Caller: " + caller;
        MLog.d(TAG, str);

        str = ("Backstat Transactions Count: " + fragmentManager.getBackStackEntryCount());

        MLog.d(TAG, str);


        str = ("--- Default Flow ---");
        MLog.d(TAG, str);

        if (flows == null || flows.size() < 1) {
            str = ("--- FLOWS NULL ---");
            MLog.d(TAG, str);
        } else {
            Flow flow = flows.get(0);
            if (flow != null) {
                str = ("Size: " + flow.fragmentReferences.size());
                MLog.d(TAG, str);

                for (FragmentReference fragmentReference : flow.fragmentReferences) {
                    str = ("Name: " + fragmentReference.name + "\tBackstack: [" + (fragmentReference.addBackStack ? "X" : " ") + "]");
                    MLog.d(TAG, str);
                }

                str = ("--- Default Flow END ---");
                MLog.d(TAG, str);
            } else {
                str = ("--- Default Flow NULL ---");
                MLog.d(TAG, str);
            }
        }

        str = ("Current Name: " + getCurrentName(0));
        MLog.d(TAG, str);

        str = ("-----------------------------------------------------------------------------------");
        MLog.d(TAG, str);
    }
}
