/*
 * Adds a delete button to each caller row of the base caller list, using the per-row states kept
 * by BaseCallerAdapter. Deleting marks the row REMOVING through updateCaller, then asks
 * ToneController to remove the caller from the tone. If that caller is the last one not already
 * leaving, ToneController.checkLastTone must approve first.
 */
package br.com.fenrofen.rbt.tone;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.fenrofen.rbt.caller.BaseCallerAdapter;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.util.ArrayList;

/**
 * Adapter listing the callers of the tone being edited.
 */
public class EditToneCallerAdapter extends BaseCallerAdapter {


    /**
     * Tone whose callers are listed; it is passed with each removal request.
     */
    private Tone tone;
    /**
     * Host activity that checkLastTone needs in order to ask before the last caller is removed.
     */
    private FragmentActivity activity;


    /**
     * Creates the adapter.
     *
     * @param contacts contact list
     * @param tone     tone
     * @param activity activity
     */
    public EditToneCallerAdapter(ArrayList<Caller> contacts, Tone tone, FragmentActivity activity) {
        super(contacts);
        this.tone = tone;
        this.activity = activity;

    }


    /**
     * Counts the rows whose state is neither REMOVING nor REMOVED. For example, with three rows of
     * which one is REMOVING, the result is 2. A result of 1 means the clicked row is the last
     * caller left.
     */
    private int getNumberNotDeleting() {
        int size = 0;
        for (int state : states) {
            if (state == ToneController.CALLER_STATE_REMOVING ||
                    state == ToneController.CALLER_STATE_REMOVED) {
                continue;
            }

            size++;
        }

        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        super.onBindViewHolder(h, position);
        final ViewHolderContact viewHolderContact = (ViewHolderContact) h;

        // A row with an add or remove still pending cannot be deleted again until its state
        // changes.
        if (states.get(position) == ToneController.CALLER_STATE_REMOVING ||
                states.get(position) == ToneController.CALLER_STATE_ADDING) {
            viewHolderContact.btDelete.setEnabled(false);
        } else {
            viewHolderContact.btDelete.setEnabled(true);
        }


        final Caller caller = callers.get(position);
        viewHolderContact.btDelete.setVisibility(View.VISIBLE);
        viewHolderContact.btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the only caller left goes through checkLastTone, which runs remove()
                // only if the removal goes ahead. With two or more callers left, the removal
                // starts at once.
                if (getNumberNotDeleting() == 1) {
                    ToneController.checkLastTone(activity, new ToneController.LastToneCallback() {
                        @Override
                        public void remove() {
                            // Marks the row REMOVING before the request so that, on its next bind,
                            // its delete button is disabled and it no longer counts in
                            // getNumberNotDeleting.
                            updateCaller(caller, ToneController.CALLER_STATE_REMOVING);
                            ToneController.removeCaller(
                                    viewHolderContact.name.getContext(),
                                    tone, caller);
                        }
                    }, false);
                } else {
                    updateCaller(caller, ToneController.CALLER_STATE_REMOVING);
                    ToneController.removeCaller(
                            viewHolderContact.name.getContext(),
                            tone, caller);
                }
            }
        });


    }


}
