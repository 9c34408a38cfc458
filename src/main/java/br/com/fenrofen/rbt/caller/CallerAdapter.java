/*
 * Backs a contact picker list: it binds each Caller row, tracks which rows the user has picked and
 * narrows the list by a search text. Three lists work together. callers is what is shown, either
 * the full list or a filter result. selectedCallers is the shared list of all picked callers, and
 * newSelectedCallers holds only the ones added here. A boolean array parallel to callers keeps
 * each shown row's pick state and is rebuilt whenever the filter swaps callers. Clicks check the
 * number through the phone mask handler and may go through a prefix dialog, then update these
 * lists and call the ItemSelectedListener.
 */
package br.com.fenrofen.rbt.caller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class CallerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Rows currently shown. publishResults replaces this with the filter result, so positions
     * refer to this list, not to contactsIni.
     */
    protected ArrayList<Caller> callers;
    private FragmentActivity activity;
    /**
     * Snapshot copy of the picks passed in. Rows equivalent to one of these are drawn selected and
     * disabled, so they can't be unpicked here.
     */
    private ArrayList<Caller> initialSelectedCallers;
    /**
     * The same list object the creator passed in, not a copy, so adds and removes here also change
     * the creator's list.
     */
    private ArrayList<Caller> selectedCallers;
    private ItemSelectedListener selectedListener;
    /**
     * Null until the first pick. addSelected creates it and keeps it free of numbers the mask
     * handler finds equivalent.
     */
    private ArrayList<Caller> newSelectedCallers;
    /**
     * Full unfiltered list. Every filter pass starts from it, so clearing the search text brings
     * back all rows.
     */
    private ArrayList<Caller> contactsIni;
    private Filter filter;
    /**
     * Pick state per row, indexed like callers. Its length must match callers.size(), which the
     * constructor and publishResults keep.
     */
    private boolean[] selection;
    private ArrayList<Caller> filteredSelectedCallers;
    /**
     * Net count of picks made here: it goes up on each add and down on each unpick, so it returns
     * to 0 when the user undoes every pick.
     */
    private int nAdded = 0;

    public CallerAdapter(FragmentActivity activity, ArrayList<Caller> callers, ArrayList<Caller> selectedCallers, ItemSelectedListener selectedListener) {
        this.callers = callers;
        this.activity = activity;
        // The loop below only restates Java's default false values.
        this.selection = new boolean[callers.size()];
        for (int i = 0; i < selection.length; i++)
            selection[i] = false;

        this.contactsIni = callers;
        this.selectedCallers = selectedCallers;
        initialSelectedCallers = new ArrayList<>(selectedCallers);

        this.selectedListener = selectedListener;
        filter = new ItemFilter();
    }

    @Override
    public int getItemCount() {
        return callers.size();
    }

    public ArrayList<Caller> getSelectedCallers() {
        return selectedCallers;
    }

    public ArrayList<Caller> getNewSelectedCallers() {
        return newSelectedCallers;
    }

    public void clearSelected() {
        selectedCallers.clear();
    }

    /**
     * True when the caller matches one of the starting picks by CallerLoader.isEquivalent, which
     * is a different match from the exact msisdn compare in isSelected.
     */
    private boolean isStatic(Context context, Caller caller) {
        for (Caller initialCaller : initialSelectedCallers) {
            if (CallerLoader.isEquivalent(caller, initialCaller))
                return true;
        }

        return false;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Exact msisdn match against selectedCallers; false when no list was given.
     */
    private boolean isSelected(Caller contact) {
        if (selectedCallers == null)
            return false;

        for (Caller caller : selectedCallers) {
            if (caller.getMsisdn().compareTo(contact.getMsisdn()) == 0)
                return true;
        }

        return false;
    }

    /**
     * Drops the first entry with the same msisdn from both selectedCallers and newSelectedCallers;
     * the break leaves any later duplicate in place.
     */
    private void removeSelected(Caller caller) {
        for (int i = 0; i < selectedCallers.size(); i++) {
            if (selectedCallers.get(i).getMsisdn().compareTo(caller.getMsisdn()) == 0) {
                selectedCallers.remove(i);
                break;
            }
        }

        for (int i = 0; i < newSelectedCallers.size(); i++) {
            if (newSelectedCallers.get(i).getMsisdn().compareTo(caller.getMsisdn()) == 0) {
                newSelectedCallers.remove(i);
                break;
            }
        }
    }

    /**
     * Prefers the entry in callers that CallerLoader finds equivalent, so the stored object is the
     * list's own. newSelectedCallers skips it when an equivalent number is already there, but
     * selectedCallers gets it every time.
     */
    private void addSelected(final Caller caller) {
        if (newSelectedCallers == null)
            newSelectedCallers = new ArrayList<>();

        PhoneMaskHandler maskHandler = RbtPhoneFactory.getMaskHandlerInstance();
        Caller addedCaller = CallerLoader.findEquivalentCaller(callers, caller);
        Caller newCaller = addedCaller != null ? addedCaller : caller;

        boolean fail = false;
        for (Caller c : newSelectedCallers) {
            if (maskHandler.areEquivalent(newCaller.getMsisdn(), c.getMsisdn()))
                fail = true;
        }

        if (!fail)
            newSelectedCallers.add(newCaller);

        selectedCallers.add(newCaller);
    }

    public String getCallerName(int position) {
        return getName(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_caller_list_item, parent, false);
        return new ViewHolderContact(v);
    }

    /**
     * First character of getName, so a caller without a name is grouped by the first digit of its
     * phone number.
     */
    public String getNameFirstLetter(int position) {
        return getName(position).substring(0, 1);
    }

    /**
     * Falls back to the phone number when the name is null.
     */
    public String getName(int position) {
        String name = callers.get(position).getName();
        if (name == null)
            return callers.get(position).getPhoneNumber();
        else
            return name;
    }

    public int getNAdded() {
        return nAdded;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolderContact viewHolderContact = (ViewHolderContact) holder;
        // A nameless caller shows the number as its title and a fixed no-name string as its second
        // line.
        String name = callers.get(position).getName();
        String msg = callers.get(position).getPhoneNumber();
        if (name == null) {
            name = callers.get(position).getPhoneNumber();
            msg = viewHolderContact.msg.getContext().getResources().getString(R.string.rbt_tone_edit_caller_no_name);
            viewHolderContact.msg.setVisibility(View.VISIBLE);
        }
        viewHolderContact.name.setText(name);
        if (msg != null) {
            viewHolderContact.msg.setText(msg);
        }

        // Show a big letter in contacts list
        if (position == 0 || getNameFirstLetter(position).compareTo(getNameFirstLetter(position - 1)) != 0) {
            // For rows named Ana, Alice, Bruno, the letter shows on Ana and Bruno and is hidden on
            // Alice. INVISIBLE keeps its space, so the rows stay aligned.
            viewHolderContact.tvBigLetter.setVisibility(View.VISIBLE);
            viewHolderContact.tvBigLetter.setText(getNameFirstLetter(position));
        } else {
            viewHolderContact.tvBigLetter.setVisibility(View.INVISIBLE);
        }

        CallerLoader.setContactImage(viewHolderContact.imageContact, callers.get(position), R.drawable.rbt_ic_contato, true, true);

        // The static check below sets the selected state either way and so overwrites this result.
        // For a row that isn't static, the selected look then comes only from selection[position].
        if (isSelected(callers.get(position)))
            viewHolderContact.itemView.setSelected(true);
        else
            viewHolderContact.itemView.setSelected(false);

        // Starting picks are shown selected and disabled.
        if (isStatic(viewHolderContact.msg.getContext(), callers.get(position))) {
            viewHolderContact.itemView.setSelected(true);
            viewHolderContact.itemView.setEnabled(false);
        } else {
            viewHolderContact.itemView.setSelected(false);
            viewHolderContact.itemView.setEnabled(true);
        }

        if (selection[position])
            viewHolderContact.itemView.setSelected(true);

        // position is captured at bind time, so the handler acts on the row as it was bound.
        viewHolderContact.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected state decides whether the click unpicks or picks.
                if (viewHolderContact.itemView.isSelected()) {
                    viewHolderContact.itemView.setSelected(false);
                    selection[position] = false;
                    removeSelected(callers.get(position));
                    nAdded--;
                } else {
                    final PhoneMaskHandler maskHandler = RbtPhoneFactory.getMaskHandlerInstance();
                    final PhoneMaskHandler.PhoneNumber phoneNumber = new PhoneMaskHandler.PhoneNumber();

                    PhoneMaskHandler.PhoneStatus status =
                            maskHandler.createPhoneNumber(phoneNumber, callers.get(position).getPhoneNumber());

                    // An invalid number only opens an error dialog; nothing is picked.
                    if (!status.isValid()) {
                        DialogInvalidMsisdn.showDialog(activity.getSupportFragmentManager(), callers.get(position));
                    } else {
                        // When the mask handler asks for confirmation, the pick waits for the
                        // prefix dialog. Its callback stores the confirmed number as both msisdn
                        // and phone number before adding, so later msisdn matches use the edited
                        // value.
                        if (status.shouldConfirm()) {
                            DialogAddPrefix.showDialogAddPrefix(activity.getSupportFragmentManager(), callers.get(position), phoneNumber,
                                    RbtPhoneFactory.getPhoneCode(UserController.getInstance().getMsisdn()), status.shouldEditPhoneNumber(), new DialogAddPrefix.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String phoneNumber) {
                                            viewHolderContact.itemView.setSelected(true);
                                            selection[position] = true;

                                            // Update caller data with the phone number confirmed in the dialog
                                            callers.get(position).setMsisdn(phoneNumber);
                                            callers.get(position).setPhoneNumber(phoneNumber);

                                            addSelected(callers.get(position));
                                            nAdded++;
                                            selectedListener.onItemSelected(selectedCallers);
                                        }
                                    });
                        } else {
                            viewHolderContact.itemView.setSelected(true);
                            selection[position] = true;
                            addSelected(callers.get(position));
                            nAdded++;
                        }
                    }
                }

                // Runs on every click, including right after a dialog opens and before it is
                // confirmed. The dialog callback calls the listener again after its add.
                selectedListener.onItemSelected(selectedCallers);
            }
        });
    }

    protected class ViewHolderContact extends RecyclerView.ViewHolder {
        public TextView tvBigLetter;
        public ImageView imageContact;
        public TextView name;
        public View content;
        public View btDetail;
        private TextView msg;

        public ViewHolderContact(View v) {
            super(v);
            tvBigLetter = v.findViewById(R.id.rbt_callerListItem_bigLetter);
            imageContact = v.findViewById(R.id.rbt_callerListItem_image);
            name = (TextView) v.findViewById(R.id.rbt_callerListItem_name);
            msg = (TextView) v.findViewById(R.id.rbt_callerListItem_msg);
            content = v.findViewById(R.id.rbt_callerListItem_content);
            btDetail = v.findViewById(R.id.rbt_callerListItem_detail);
        }
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // Always filters contactsIni, never the current callers, so each new text is applied
            // to the full list.
            final ArrayList<Caller> filteredContacts = Caller.performFiltering(constraint, contactsIni);

            filterResults.values = filteredContacts;
            filterResults.count = filteredContacts.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter runs this on the UI thread after performFiltering has run on a
            // worker thread. The new list changes positions, so selection is rebuilt from
            // selectedCallers by msisdn: if the filter leaves Bruno at index 0 and Bruno is
            // picked, selection[0] becomes true.
            callers = (ArrayList<Caller>) results.values;
            selection = new boolean[callers.size()];

            for (int i = 0; i < callers.size(); i++) {

                if (isSelected(callers.get(i))) {
                    selection[i] = true;
                } else {
                    selection[i] = false;
                }

            }
            notifyDataSetChanged();
        }

    }

    /**
     * Called with the whole selectedCallers list after picks and unpicks.
     */
    public interface ItemSelectedListener {
        void onItemSelected(ArrayList<Caller> selectedCallers);
    }
}
