/*
 * Holds the name of the INTERACT_ACROSS_USERS_FULL permission as a string constant.
 */
package br.com.fenrofen.rbt;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
