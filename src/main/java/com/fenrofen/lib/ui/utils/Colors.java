/*
 * Declares a class whose only member is an empty private method.
 */
package com.fenrofen.lib.ui.utils;

public class Colors {

    private void asdas(){
    }

}
