/*
 * A tone row that opens or closes its options menu when tapped in listing mode, and toggles a
 * checkbox in select mode. Checkbox changes go through setSelected, which updates the box and
 * reports to the listener (the adapter), unchecking it again when a tap hits the selection limit.
 * Tones that DataProvider reports as activated are shown checked, and in select mode they are
 * locked. The adapter calls onBindViewHolder, setMode and enableSelectMode or disableSelectMode on
 * each bind, and calls onModeChange when the mode switches.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

public class SelectableToneListItem extends ToneListItem implements SelectableToneAdapter.OnModeChangeListener {

    private OnSelectToneListItemListener onSelectToneListener;
    private CheckBox selectedCheckbox;
    private LinearLayout checkboxContainer;

    private boolean selected = false;

    /**
     * Stays SELECT_MODE until setMode or onModeChange is called.
     */
    private SelectableToneAdapter.ListingMode mode = SelectableToneAdapter.ListingMode.SELECT_MODE;

    public SelectableToneListItem(Context context) {
        super(context);
    }

    public SelectableToneListItem(Context context, OnSelectToneListItemListener onSelectToneListener) {
        super(context);
        this.onSelectToneListener = onSelectToneListener;
    }

    /**
     * Atualiza o estado de seleção do item
     * @param selected Boolean referente ao estado de seleção
     * @param notifySelectMaxSize Se deve notificar caso o tamanho maximo de seleção for excedido
     */
    public void setSelected(boolean selected, boolean notifySelectMaxSize) {
        // The checkbox is updated before the listener is asked. The check is undone only when the
        // listener refuses and notifySelectMaxSize is true, so a refused select during binding
        // (flag false) leaves the box checked.
        this.selected = selected;
        selectedCheckbox.setChecked(selected);

        if (onSelectToneListener != null) {
            if (selected) {
                if (!onSelectToneListener.onSelectTone(tone, notifySelectMaxSize)
                        && notifySelectMaxSize) {
                    this.selected = false;
                    selectedCheckbox.setChecked(false);
                }
            } else {
                // The result of deselecting is ignored.
                onSelectToneListener.onDisselectTone(tone);
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != SelectableToneAdapter.ListingMode.SELECT_MODE) {
                    if (!opened) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                } else {
                    // A disabled checkbox, as set for activated tones in select mode, ignores taps
                    // on the row.
                    if (selectedCheckbox.isEnabled()) {
                        if (!selectedCheckbox.isChecked()) {
                            setSelected(true, true);
                        } else {
                            setSelected(false, true);
                        }
                    }
                }
            }
        });

        if (findViewById(R.id.selectable_tone_list_item_select_checkbox) != null) {
            selectedCheckbox = findViewById(R.id.selectable_tone_list_item_select_checkbox);
            selectedCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time this runs, the CheckBox has already toggled itself, so its new
                    // checked state is passed on.
                    setSelected(((CheckBox) v).isChecked(), true);
                }
            });
        }

        if (findViewById(R.id.selectable_tone_list_item_select_cbx_container) != null) {
            checkboxContainer = findViewById(R.id.selectable_tone_list_item_select_cbx_container);

            // The container stays hidden until enableSelectMode shows it.
            checkboxContainer.setVisibility(GONE);
        }
    }

    @Override
    public void onModeChange(SelectableToneAdapter.ListingMode mode) {
        this.mode = mode;

        if (mode == SelectableToneAdapter.ListingMode.LISTING_MODE) {
            disableSelectMode();
        } else {
            enableSelectMode();
        }
    }

    public void setMode(SelectableToneAdapter.ListingMode mode) {
        this.mode = mode;
    }

    public void enableSelectMode() {

        // Activated tones are locked as checked; this does not add them to the adapter's
        // selection.
        if (DataProvider.getInstance().isActivated(tone)) {
            selectedCheckbox.setChecked(true);
            selectedCheckbox.setEnabled(false);
        }

        star.setVisibility(View.GONE);
        checkboxContainer.setVisibility(VISIBLE);
        selectedCheckbox.setVisibility(VISIBLE);
    }

    public void disableSelectMode() {

        // The star is shown only for activated tones; it is not hidden here for the others.
        if (DataProvider.getInstance().isActivated(tone)) {
            star.setVisibility(View.VISIBLE);
        }

        // Setting the checkbox directly skips the listener, so the adapter's selection list is not
        // changed here.
        selectedCheckbox.setChecked(false);
        selectedCheckbox.setEnabled(true);

        selectedCheckbox.setVisibility(GONE);
        checkboxContainer.setVisibility(GONE);
    }

    /**
     * Função utilizada no bindViewHolder do adapter
     * @param tone Tone a ser vinculada ao objeto
     * @param isSelected Boolean referente a seleção do item
     */
    public void onBindViewHolder(Tone tone, boolean isSelected) {
        super.onBindViewHolder(tone);

        // An activated tone is only checked: it is not reported to the adapter, and its enabled
        // state is left as it was.
        if (DataProvider.getInstance().isActivated(tone)) {
            selectedCheckbox.setChecked(true);
        } else if (isSelected) {
            selectedCheckbox.setChecked(true);
            selectedCheckbox.setEnabled(true);
            // The false flag means no max-size broadcast and no rollback during binding.
            setSelected(true, false);
        } else {
            // Unchecks the box and calls onDisselectTone, which leaves the adapter's list
            // unchanged when the tone was not in it.
            setSelected(false, false);
            selectedCheckbox.setEnabled(true);
        }
    }

    // End of the class SelectableToneListItem
}
