/*
 * Lists the tones linked to one caller, each with a delete button, in a RecyclerView. A states
 * list runs parallel to the tone list, so the entry at index i belongs to the tone at index i.
 * STATE_REMOVING swaps that row's delete button for a looping loading animation. Tapping delete
 * passes the row's tone and the caller to ToneController.removeCaller. Other code then calls
 * setToneState to show progress and removeToneById to drop the row, both matching tones by id.
 */
package br.com.fenrofen.rbt.tone;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.util.ArrayList;

public class RemovableToneAdapter extends RecyclerView.Adapter<RemovableToneAdapter.ViewHolder> {

    /**
     * Binding checks only for STATE_REMOVING; any other value, including STATE_ADDED, shows the
     * delete button.
     */
    public static final int STATE_REMOVING = 0;
    public static final int STATE_ADDED = 2;

    private ArrayList<Tone> rbtList;
    /**
     * Must stay the same size as rbtList; removeToneById removes from both lists at the same index
     * to keep them aligned.
     */
    private ArrayList<Integer> states;
    private Caller caller;

    public RemovableToneAdapter(ArrayList<Tone> data, Caller caller) {
        this.rbtList = data;
        this.caller = caller;

        // Every tone starts as STATE_ADDED.
        initStates(data.size());
    }

    private void initStates(int size) {
        this.states = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            states.add(STATE_ADDED);
        }
    }

    /**
     * Only the first tone whose id equals toneId is updated, and only that row is rebound; an
     * unknown id changes nothing.
     */
    public void setToneState(String toneId, int state) {
        for (int i = 0; i < rbtList.size(); i++) {

            if (rbtList.get(i).getId().compareTo(toneId) == 0) {
                this.states.set(i, state);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Example: removing the tone at index 2 of five shifts tones 3 and 4 down to indices 2 and 3
     * in both lists, and notifyItemRemoved animates only that row.
     */
    public void removeToneById(String toneId) {
        for (int i = 0; i < rbtList.size(); i++) {

            if (rbtList.get(i).getId().compareTo(toneId) == 0) {
                rbtList.remove(i);
                states.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Replaces the list and resets every state to STATE_ADDED, which drops any removal in
     * progress. No notify call is made here.
     */
    public void setData(ArrayList<Tone> data) {
        this.rbtList = data;
        initStates(data.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rbt_caller_detail_tone_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return rbtList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        protected Tone tone;

        protected View star;
        protected ImageButton btDelete;
        protected ImageView imageLoading;
        protected TextView toneName;
        protected TextView artistName;

        public ViewHolder(View itemView) {
            super(itemView);

            star = itemView.findViewById(R.id.rbt_callerDetailToneListItem_starActiveState);
            btDelete = itemView.findViewById(R.id.rbt_callerDetailToneListItem_delete);
            imageLoading = itemView.findViewById(R.id.rbt_callerDetailToneListItem_loading);
            toneName = itemView.findViewById(R.id.rbt_callerDetailToneListItem_title);
            artistName = itemView.findViewById(R.id.rbt_callerDetailToneListItem_subtitle);
        }

        public void onBindViewHolder(int position) {
            tone = rbtList.get(position);

            toneName.setText(tone.getName());
            artistName.setText(tone.getArtistName());

            // After setToneState(id, STATE_REMOVING), the rebound row shows the spinner; any other
            // state restores the delete button.
            if (states.get(position) == STATE_REMOVING) {
                startAnimation();
            } else {
                stopAnimation();
            }

            // The listener reads the holder's tone field when clicked, and each bind updates that
            // field, so a recycled row deletes the tone it now shows.
            btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToneController.removeCaller(btDelete.getContext(), tone, caller);
                }
            });
        }

        /**
         * INVISIBLE keeps the delete button's space, so the row layout does not shift. The view's
         * background must be an AnimationDrawable, or the cast throws.
         */
        private void startAnimation() {
            imageLoading.setVisibility(View.VISIBLE);
            btDelete.setVisibility(View.INVISIBLE);

            AnimationDrawable anim = ((AnimationDrawable) imageLoading.getBackground());
            // The isRunning guard keeps a row that is rebound while already removing from
            // restarting its animation.
            if (!anim.isRunning()) {
                anim.start();
            }
        }

        private void stopAnimation() {
            imageLoading.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.VISIBLE);

            AnimationDrawable anim = ((AnimationDrawable) imageLoading.getBackground());
            if (anim.isRunning()) {
                anim.stop();
            }
        }

    // End of the inner class ViewHolder
    }

// End of the class RemovableToneAdapter
}
