/*
 * Base for tone list fragments in the main screen, which casts the host activity to MainActivity.
 */
package br.com.fenrofen.rbt.main;

import br.com.fenrofen.rbt.tone.ToneListFragment;

public abstract class MainToneListFragment extends ToneListFragment implements MainActivityFragmentInterface {
    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) mActivity;
    }
}
