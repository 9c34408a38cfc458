/*
 * Maps each search screen to its fragment class and builds instances by reflection through the
 * class's no-argument constructor.
 */
package br.com.fenrofen.rbt.search;

import android.support.v4.app.Fragment;

import java.lang.reflect.InvocationTargetException;

/**
 * The fragments SearchActivity navigates to. getInstance makes a new one on every call.
 */
public enum SearchFragments {
    SEARCH_RESULT(SearchResultFragment.class),
    SINGER_DETAIL(SingerDetailFragment.class),
    SINGER_LIST(SingerSearchResultFragment.class),
    TONE_LIST(ToneSearchResultResultFragment.class);

    private Class fragClass ;

    /**
     * The bound admits only Fragment subclasses, which makes the cast in getInstance hold.
     */
    private SearchFragments(Class<? extends Fragment> cls){
        this.fragClass = cls ;
    }

    public Fragment getInstance(){
        Fragment fragInstance = null ;
        try {
            // Every constructor failure is only printed, and getInstance then returns null, so
            // callers get no fragment instead of an exception.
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
