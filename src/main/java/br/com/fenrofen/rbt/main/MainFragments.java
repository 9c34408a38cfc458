/*
 * Maps each main-screen key to a fragment class. It supplies the class's simple name, which the
 * navigation and drawer code compare against the current screen name, and a fresh instance built
 * by reflection. TERMS and POLICY share MainWebViewFragment, so their names are equal and matching
 * by name cannot tell them apart.
 */
package br.com.fenrofen.rbt.main;

import android.support.v4.app.Fragment;

import br.com.fenrofen.rbt.download.MyDownloadsFragment;
import br.com.fenrofen.rbt.main.about.AboutFragment;
import br.com.fenrofen.rbt.main.catalog.CatalogDetailFragment;
import br.com.fenrofen.rbt.main.catalog.CatalogsFragment;
import br.com.fenrofen.rbt.main.help.HelpErrorReportFragment;
import br.com.fenrofen.rbt.main.help.HelpFragment;
import br.com.fenrofen.rbt.main.help.HelpSugestionFragment;
import br.com.fenrofen.rbt.main.help.faq.FaqFragment;
import br.com.fenrofen.rbt.main.home.HomeFragment;
import br.com.fenrofen.rbt.main.myaccount.MyAccountFragment;
import br.com.fenrofen.rbt.main.plan.PlanFragment;
import br.com.fenrofen.rbt.main.plan.PlanFreemiumFragent;

import java.lang.reflect.InvocationTargetException;

public enum MainFragments {
    HOME(HomeFragment.class),
    CATEGORY(CatalogsFragment.class),
    ABOUT(AboutFragment.class),
    CATEGORY_DETAIL(CatalogDetailFragment.class),
    MY_ACCOUNT(MyAccountFragment.class),
    TERMS(MainWebViewFragment.class),
    POLICY(MainWebViewFragment.class),
    PLAN(PlanFragment.class),
    FAQ(FaqFragment.class),
    HELP(HelpFragment.class),
    MY_DOWNLOADS(MyDownloadsFragment.class),
    EDIT_TONE(MainEditToneFragment.class),
    REPORT_ERROR(HelpErrorReportFragment.class),
    SUGGESTIONS(HelpSugestionFragment.class),
    TONE_PREVIEW(TonePreviewFragment.class),
    PLAN_FREEMIUM(PlanFreemiumFragent.class);

    private Class fragClass ;

    private MainFragments(Class<? extends Fragment> cls){
        this.fragClass = cls ;
    }

    /**
     * Simple name only, without the package; for example, HOME gives HomeFragment.
     */
    public String getSimpleName(){
        return fragClass.getSimpleName();
    }

    /**
     * Uses the no-argument constructor, so every listed fragment needs an accessible one. On any
     * reflection failure the stack trace is printed and null is returned, so callers receive null
     * rather than an exception.
     */
    public Fragment getInstance(){
        Fragment fragInstance = null ;
        try {
            fragInstance = (Fragment) fragClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return fragInstance;
    }

}
