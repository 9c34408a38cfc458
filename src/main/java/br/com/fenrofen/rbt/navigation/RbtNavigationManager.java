/*
 * Singleton over the library NavigationManager that adds overloads which fix the flow id to
 * DEFAULT_FLOW_ID. Callers can therefore go home, navigate, go back and query the default flow
 * without passing an id, while the seven-argument goToFragment still accepts any flow.
 */
package br.com.fenrofen.rbt.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenrofen.lib.navigation.NavigationManager;

public class RbtNavigationManager extends NavigationManager {

    /**
     * Flow ids passed to the base class. Only DEFAULT_FLOW_ID is used by the methods here.
     */
    public static final int DEFAULT_FLOW_ID = 0;
    public static final int FLOW_ID_SEARCH = 1;
    public static final int FLOW_ID_HELP = 2;
    public static final int FLOW_ID_REGISTER = 3;

    private static RbtNavigationManager instance;

    /**
     * Created on the first call and reused after that.
     */
    public static RbtNavigationManager getInstance()
    {
        if(instance == null){
            instance = new RbtNavigationManager();
        }

        return instance;
    }

    /**
     * Protected, so outside the package subclasses can build one while other callers go through
     * getInstance.
     */
    protected RbtNavigationManager()
    {
        // nothing to do
    }

    public void goHome(Context context, FragmentManager fragmentManager)
    {
        goHome(DEFAULT_FLOW_ID, context, fragmentManager);
    }

    public int getTransactionsCount()
    {
        return getTransactionsCount(DEFAULT_FLOW_ID);
    }

    public String getCurrentName()
    {
        return getCurrentName(DEFAULT_FLOW_ID);
    }

    public void goToFragment(Context context, FragmentManager fragmentManager, Fragment fragment,
                             Bundle bundle, int containerId, int tag)
    {
        goToFragment(context, fragmentManager, fragment, bundle, containerId, tag, DEFAULT_FLOW_ID);
    }


    /**
     * Forwards unchanged to the base implementation.
     */
    @Override
    public void goToFragment(Context context, FragmentManager fragmentManager, Fragment fragment,
                             Bundle bundle, int containerId, int tag, int flowid) {
        super.goToFragment(context, fragmentManager, fragment, bundle, containerId, tag, flowid);
    }

    public boolean doBack(Context context, FragmentManager fragmentManager)
    {
        return doBack(context, fragmentManager, DEFAULT_FLOW_ID);
    }

}
