/*
 * Extends the editable tone list with a select mode that holds at most five tones.
 * selectionModeTogle switches modes. Entering closes any open item menu, and leaving clears the
 * selection. Each switch notifies the registered OnModeChangeListeners (each view holder registers
 * its item view) and sends a local broadcast. Item views report checkbox changes through
 * OnSelectToneListItemListener, which forwards to selectTone and unselectTone. Each bind reapplies
 * the current mode and selection to the recycled item.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import com.fenrofen.lib.utils.MLog;

import java.util.ArrayList;

public class SelectableToneAdapter extends EditableToneAdapter implements OnSelectToneListItemListener {

    public static final String LOCAL_BROADCAST_SELECTION_MODE_ACTIVATED = "br.com.fenrofen.rbt.tone.SelectableToneAdapter.LOCAL_BROADCAST_SELECTION_MODE_ACTIVATED";
    public static final String LOCAL_BROADCAST_SELECTION_MODE_DISABLED = "br.com.fenrofen.rbt.tone.SelectableToneAdapter.LOCAL_BROADCAST_SELECTION_MODE_DISABLED";
    public static final String LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED = "br.com.fenrofen.rbt.tone.SelectableToneAdapter.LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED";

    /**
     * Example: with five tones selected, a sixth distinct tone is refused, and
     * LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED is sent if notification is requested.
     */
    private static final int SELECTION_MAX_SIZE = 5;
    /**
     * Used only to get the LocalBroadcastManager for this adapter's broadcasts.
     */
    private Context context;
    /**
     * Created on the first selectTone or cleanSelection call, so getSelectedTones returns null
     * before either.
     */
    private ArrayList<Tone> selectedTones;
    /**
     * Each ViewHolder adds its item view here when created.
     */
    private ArrayList<OnModeChangeListener> onModeChangeListeners;

    public enum ListingMode {LISTING_MODE, SELECT_MODE};

    private ListingMode mode = ListingMode.LISTING_MODE;

    public SelectableToneAdapter(Context context) {
        this.context = context;
        mode = ListingMode.LISTING_MODE;
    }

    @Override
    public boolean onSelectTone(Tone t, boolean notifySelectMaxSize) {
        return selectTone(t, notifySelectMaxSize);
    }

    @Override
    public boolean onDisselectTone(Tone t) {
        return unselectTone(t);
    }

    /**
     * Seleciona a tone passada por parâmetro
     * Cria a lista de ringtones selecionadas até o limite selecionável
     * @param t Tone a ser selecionada
     * @return Verdadeiro caso a tone tenha sido selecionada
     */
    public boolean selectTone(Tone t, boolean notifySelectMaxSize) {
        // The list is created on the first call.
        if (selectedTones == null) {
            selectedTones = new ArrayList<>();
        }

        // Matching uses Tone.equals. Re-selecting a tone that is already in the list returns true
        // without adding it again, even when the list holds five.
        if (!selectedTones.contains(t)) {
            if (selectedTones.size() < SELECTION_MAX_SIZE) {
                selectedTones.add(t);
            } else {
                if(notifySelectMaxSize)
                    notifyMaxSelectionSizeReached();

                return false;
            }
        }

        return true;
    }

    /**
     * Seleciona a tone passada por parâmetro
     * Cria a lista de ringtones selecionadas até o limite selecionável
     * @param t Tone a ser selecionada
     * @return Verdadeiro caso a tone tenha sido selecionada
     */
    public boolean selectTone(Tone t) {
        // The one-argument form always broadcasts when the limit is hit.
        return selectTone(t, true);
    }

    /**
     * Deseleciona a tone passada por parâmetro
     * @param t Tone a ser deselecionada
     * @return Verdadeiro caso tenha sido possivel remover a tone da sequencia e falso caso não
     */
    public boolean unselectTone(Tone t) {
        // Returns true whenever a selection list exists, whether or not t was in it; it returns
        // false only before any list was created.
        if (selectedTones != null) {
            selectedTones.remove(t);
            return true;
        }
        return false;
    }

    public boolean isToneSelected(Tone t) {
        if (selectedTones != null)
            return selectedTones.contains(t);
        else return false;
    }

    /**
     * Listeners are updated first, then the broadcast goes out.
     */
    private void enterSelectMode() {
        mode = ListingMode.SELECT_MODE;
        notifyModeChanged();
        notifySelectionModeActivated();
    }

    /**
     * The selection is cleared only after listeners and broadcast receivers have been told about
     * the mode change.
     */
    private void exitSelectMode() {
        mode = ListingMode.LISTING_MODE;
        notifyModeChanged();
        notifySelectionModeDisabled();
        cleanSelection();
    }

    /**
     * Uses an empty list rather than null, so isToneSelected returns false for every tone and
     * getSelectedTones returns an empty list.
     */
    public void cleanSelection() {
        selectedTones = new ArrayList<>();
    }

    private void notifyModeChanged() {
        if (onModeChangeListeners != null) {
            for (OnModeChangeListener el : onModeChangeListeners) {
                el.onModeChange(mode);
            }
        }
    }

    /**
     * Nothing stops duplicates, and a listener added twice is called twice per mode change.
     */
    public void addOnModeChangeListener(OnModeChangeListener onModeChangeListener) {
        if (onModeChangeListeners == null) {
            onModeChangeListeners = new ArrayList<>();
        }

        onModeChangeListeners.add(onModeChangeListener);
    }

    public void removeOnModeChangeListener(OnModeChangeListener onModeChangeListener) {
        if (onModeChangeListeners != null) {
            onModeChangeListeners.remove(onModeChangeListener);
        }
    }

    private void notifyMaxSelectionSizeReached() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void notifySelectionModeActivated() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_SELECTION_MODE_ACTIVATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void notifySelectionModeDisabled () {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_SELECTION_MODE_DISABLED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public EditableToneAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        super.onCreateViewHolder(viewGroup, i);

        // Each item view gets this adapter as its selection listener, so its checkbox changes
        // arrive in onSelectTone and onDisselectTone.
        SelectableToneListItem v = new SelectableToneListItem(viewGroup.getContext(), this);

        return new SelectableToneAdapter.ViewHolder(v);
    }

    /**
     * When entering select mode, the open item menu (currentItem) is closed and ITEM_OPTIONS_SHOW
     * is broadcast before the switch. When leaving, the selection is also cleared.
     */
    public boolean selectionModeTogle() {
        MLog.temp("---=====| selectionModeTogle |=====---");
        if (mode == SelectableToneAdapter.ListingMode.LISTING_MODE) {

            if (currentItem != null) {
                if (currentItem.isOpened()) {
                    currentItem.closeMenu();
                }
            }

            Intent intent = new Intent();
            intent.setAction(ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_SHOW);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            enterSelectMode();
        } else {
            exitSelectMode();
        }

        return false;
    }

    public ArrayList<Tone> getSelectedTones() {
        return selectedTones;
    }

    public ListingMode getMode() {
        return mode;
    }

    /**
     * Only sets the field: no listener is called, nothing is broadcast and the selection stays as
     * it is.
     */
    public void setMode(ListingMode mode) {
        this.mode = mode;
    }

    class ViewHolder extends EditableToneAdapter.ViewHolder {

        private SelectableToneListItem viewRef;

        public ViewHolder(SelectableToneListItem view) {
            super(view);
            this.viewRef = view;
            // Registering at creation lets a mode switch reach every view this adapter has
            // created, not only the ones bound afterwards.
            addOnModeChangeListener(viewRef);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);
            Tone t = getTones().get(position);
            // The selection state is applied first, then the mode.
            viewRef.onBindViewHolder(t, isToneSelected(t));
            viewRef.setMode(mode);

            // A recycled view may still show the other mode, so each bind applies the current mode
            // again.
            if (mode == ListingMode.LISTING_MODE) {
                viewRef.disableSelectMode();
            } else {
                viewRef.enableSelectMode();
            }
        }

        // End of the inner class ViewHolder
    }

    public interface OnModeChangeListener {
        void onModeChange(SelectableToneAdapter.ListingMode mode);
    }
}
