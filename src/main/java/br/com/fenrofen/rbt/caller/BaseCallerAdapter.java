/*
 * Shows callers in a RecyclerView, each with a state stored at the same index of a parallel list.
 * setCallers sets every state to ADDED. updateCaller finds an entry by msisdn and then removes it,
 * changes its state, or appends a new entry, firing the matching notify call each time. Each row
 * shows the caller's name or phone number, and plays a loading animation while its state is ADDING
 * or REMOVING. It also loads the contact image through CallerLoader and opens CallerDetailActivity
 * when tapped.
 */
package br.com.fenrofen.rbt.caller;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Caller;

import java.util.ArrayList;

public class BaseCallerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * callers and states must stay the same length and index-aligned; every add and remove below
     * changes both lists.
     */
    protected ArrayList<Caller> callers;
    protected ArrayList<Integer> states;

    public BaseCallerAdapter(ArrayList<Caller> callers) {
        setCallers(callers);
    }

    /**
     * Keeps the passed list itself, and a null list throws at callers.size(). No notify call is
     * made here, so this method alone does not redraw a list already on screen.
     */
    public void setCallers(ArrayList<Caller> callers) {
        this.callers = callers;
        this.states = new ArrayList<>();
        for (int i = 0; i < callers.size(); i++) {
            states.add(ToneController.CALLER_STATE_ADDED);
        }
    }

    /**
     * Synchronized on the adapter. The caller must be non-null whenever the list is non-empty,
     * because its msisdn is read in the loop. The compareTo match also needs non-null msisdns.
     */
    public synchronized void updateCaller(Caller caller, int newState) {
        if (callers == null) {
            callers = new ArrayList<>();
        }
        for (int i = 0; i < callers.size(); i++) {
            if (callers.get(i).getMsisdn().compareTo(caller.getMsisdn()) == 0) {
                // REMOVED and ADDING_ERROR drop the row. Example: a match at index 3 removes index
                // 3 from both lists and calls notifyItemRemoved(3).
                if (newState == ToneController.CALLER_STATE_REMOVED || newState == ToneController.CALLER_STATE_ADDING_ERROR) {
                    callers.remove(i);
                    states.remove(i);
                    notifyItemRemoved(i);
                } else {
                    // If the state is unchanged, nothing is redrawn. REMOVED_ERROR sets the row
                    // back to ADDED, so a failed removal shows the caller as still present.
                    if (newState != states.get(i)) {
                        if (newState == ToneController.CALLER_STATE_REMOVED_ERROR) {
                            states.set(i, ToneController.CALLER_STATE_ADDED);
                        } else {
                            states.set(i, newState);
                        }
                        notifyItemChanged(i);
                    }
                }
                // Only the first entry with a matching msisdn is handled.
                return;
            }
        }
        // A caller not yet in the list is appended only for ADDED, or for ADDING with a non-null
        // caller. Any other state for an unknown caller is ignored.
        if (newState == ToneController.CALLER_STATE_ADDED || (newState == ToneController.CALLER_STATE_ADDING && caller != null)) {
            callers.add(caller);
            states.add(newState);
            notifyItemInserted(callers.size() - 1);
        }
    }

    public ArrayList<Caller> getCallers() {
        return callers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rbt_tone_edit_caller_list_item, viewGroup, false);
        return new ViewHolderContact(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ((ViewHolderContact) holder).onBindViewHolder(callers.get(i), states.get(i));
    }

    @Override
    public int getItemCount() {
        return callers.size();
    }

    public class ViewHolderContact extends RecyclerView.ViewHolder {

        public View btDelete;
        private TextView msg;
        private ImageView imageContact;
        public TextView name;
        private View btDetail;
        private View btLoading;
        /**
         * Handle to the image load started by the last bind. A rebind marks it cancelled before
         * starting a new load.
         */
        private CallerLoader.CancelableCallerImageTask cancelableCallerImageTask;
        private View content;
        /**
         * The click listener reads this field when clicked, so it opens the caller bound at that
         * moment.
         */
        private Caller caller;

        public ViewHolderContact(View v) {
            super(v);
            btDelete = v.findViewById(R.id.rbt_callerListItem_delete);
            btLoading = v.findViewById(R.id.rbt_callerListItem_imageLoading);
            imageContact = v.findViewById(R.id.rbt_callerListItem_image);
            name = v.findViewById(R.id.rbt_callerListItem_name);
            msg = v.findViewById(R.id.rbt_callerListItem_msg);
            content = v.findViewById(R.id.rbt_callerListItem_content);
            btDetail = v.findViewById(R.id.rbt_callerListItem_detail);
        }

        private void onBindViewHolder(Caller caller, int state) {
            this.caller = caller;
            String callerName = caller.getName();
            String callerMsg = caller.getPhoneNumber();
            // With no name, the phone number becomes the title and a fixed no-name string the
            // subtitle. Only this branch makes msg visible.
            if (callerName == null) {
                callerName = caller.getPhoneNumber();
                callerMsg = msg.getContext().getResources().getString(R.string.rbt_tone_edit_caller_no_name);
                msg.setVisibility(View.VISIBLE);
            }
            name.setText(callerName);
            // When callerMsg is null, msg keeps whatever text it already had.
            if (callerMsg != null) {
                msg.setText(callerMsg);
            }
            if (state == ToneController.CALLER_STATE_ADDING || state == ToneController.CALLER_STATE_REMOVING) {
                itemView.setEnabled(false);
                // The animation restarts only when the loader has just been made visible, so
                // rebinding a row that is already loading does not restart it.
                if (btLoading.getVisibility() != View.VISIBLE) {
                    btLoading.setVisibility(View.VISIBLE);
                    final AnimationDrawable frameAnimation =
                            (AnimationDrawable) btLoading.getBackground();
                    frameAnimation.stop();
                    frameAnimation.start();
                }
            } else {
                itemView.setEnabled(true);
                final AnimationDrawable frameAnimation =
                        (AnimationDrawable) btLoading.getBackground();
                // A loader with no background drawable is left unchanged.
                if (frameAnimation != null) {
                    frameAnimation.stop();
                    btLoading.setVisibility(View.INVISIBLE);
                }
            }
            if (cancelableCallerImageTask != null) {
                cancelableCallerImageTask.setCancel(true);
            }
            // The placeholder is set before the new load starts, so a reused row does not keep its
            // previous caller's image.
            imageContact.setImageResource(R.drawable.rbt_ic_contato);
            cancelableCallerImageTask = CallerLoader.setContactImage(imageContact, caller, R.drawable.rbt_ic_contato, true, true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(itemView.getContext(), CallerDetailActivity.class);
                    it.putExtra(CallerDetailActivity.EXTRA_CALLER, ViewHolderContact.this.caller);
                    itemView.getContext().startActivity(it);
                }
            });
        }
    }
}
