/*
 * Lets a fragment return the MainActivity that hosts it.
 */
package br.com.fenrofen.rbt.main;

public interface MainActivityFragmentInterface {
    MainActivity getMainActivity();
}
