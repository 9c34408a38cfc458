/*
 * Lets an adapter add a batch of items in one call.
 */
package com.fenrofen.lib.ui.list;

import java.util.ArrayList;

public interface Appendable<T> {

    void appendAll(final ArrayList<T> list);

}
