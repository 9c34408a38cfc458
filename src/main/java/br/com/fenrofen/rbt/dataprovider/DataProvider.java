/*
 * Keeps an in-memory list of tone boxes loaded from RbtDB and answers queries over it: which tones
 * are active, which boxes or callers hold a tone, and which tones a caller has. create(context)
 * builds the single instance and loads the list; getInstance() returns null until create has run.
 * Each write goes to the database first and then reloads the list through updateData(). Contacts
 * follow through ContactsManager: adding a tone adds the caller's contact with a "Tonos: " label,
 * and a removal drops the contact once no box for that caller is left.
 */
package br.com.fenrofen.rbt.dataprovider;

import android.content.Context;

import br.com.fenrofen.rbt.account.ContactsManager;
import br.com.fenrofen.rbt.caller.CallerLoader;
import br.com.fenrofen.rbt.dataprovider.database.RbtDB;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;

import java.util.ArrayList;

/**
 * Data provides the main business rules of model objects.
 */
public class DataProvider {
	private static DataProvider dataProvider;
	private RbtDB rbtDB;
	/**
	 * Every query loops over this list with no null check, so it must stay non-null; setToneBoxes
	 * swaps a null argument for an empty list.
	 */
	private ArrayList<ToneBox> toneBoxes;

	public static DataProvider getInstance() {
		return dataProvider;
	}

    /**
     * Create a DataProvider.
     * @param context a Context of the Application using DataProvider.
     * @return a DataProvider object.
     */
	public static DataProvider create(Context context) {
		// Each call replaces the shared instance, so objects from an earlier getInstance() keep
		// their old cache.
		dataProvider = new DataProvider(context);
		return dataProvider;
	}

    /**
     * Check if there is at most one tone in use
     * @param force if true only check if there is only one tone
     * @return true if there are no tones, or the only tone is forced or in fewer than two tone boxes
     */
	public boolean isLastTone(boolean force) {
		// Only a list of exactly one distinct tone reaches the true branches; an empty list falls
		// through and returns false. With force false, one tone held in boxes A and B gives two
		// boxes, so false; held only in A gives true.
		ArrayList<Tone> tones = getTones();
		if (tones == null) {
			return true;
		}
        if (tones.size() == 1) {
            if (force) {
                return true;
            }
            ArrayList<ToneBox> toneBoxes = findToneBoxesByTone(tones.get(0));
            if (toneBoxes == null) {
                return true;
            }
            return toneBoxes.size() < 2;
        }
		return false;
	}

	/**
	 * Find a list of callers of all tone boxes.
	 * 
	 * @return the list of callers of tone boxes
	 */
	public ArrayList<Caller> getCallers() {
		// Boxes without a caller are skipped, and a caller found in two boxes is added twice.
		ArrayList<Caller> callers = new ArrayList<>();
		for (ToneBox tonebox : this.toneBoxes) {
			if (tonebox.getCaller() != null) {
				callers.add(tonebox.getCaller());
			}
		}
		return callers;
	}

	/**
	 * Returns the cached box objects themselves, and adds a box once per matching entry; unlike
	 * findToneBoxesWithTone it calls getTones() with no null check.
	 */
	public ArrayList<ToneBox> findToneBoxesByTone(Tone tone) {
		ArrayList<ToneBox> foundToneBoxes = new ArrayList<>();

		for (ToneBox toneBox : this.toneBoxes) {
			for(Tone filledTone : toneBox.getTones()) {
				if (filledTone.getId().compareTo(tone.getId()) == 0) {
					foundToneBoxes.add(toneBox);
				}
			}
		}

		return foundToneBoxes;
	}

    /**
     * Returns the cached object itself, so changes made through it alter the in-memory list; the
     * first box with an equal id wins.
     */
    private ToneBox findToneBox(String toneBoxId) {
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getId().compareTo(toneBoxId) == 0) {
                return toneBox;
            }
        }
        return null;
    }

    /**
     * Matches the box's caller id to the caller's msisdn by exact string comparison and hands back
     * new ToneBox(match) instead of the cached object; the first match wins.
     */
    public ToneBox findToneBoxByCaller(Caller caller) {
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getCallerId() != null && toneBox.getCallerId().compareTo(caller.getMsisdn()) == 0) {
                return new ToneBox(toneBox);
            }
        }
        return null;
    }

    private ArrayList<ToneBox> findToneBoxesWithTone(Tone tone) {
        ArrayList<ToneBox> foundToneBoxes = new ArrayList<>();

        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(tone.getId()) == 0) {
                        foundToneBoxes.add(toneBox);
                    }
                }
            }
        }

        return foundToneBoxes;
    }

    /**
     * Returns a wrapped copy of the first box that is marked default and holds a tone with the
     * same id.
     */
    public ToneBox findDefaultToneBox(Tone tone) {
		for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(tone.getId()) == 0 && toneBox.isDefault()) {
                        return new ToneBox(toneBox);
                    }
                }
            }
		}

		return null;
	}

    /**
     * True as soon as any box holds a tone with this id; the Tone overload below compares
     * tone.getId() the same way.
     */
    public boolean isActivated(String toneId) {
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(toneId) == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isActivated(Tone tone) {
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(tone.getId()) == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True only when a box holding the tone is a default box; the same tone held only in personal
     * boxes gives false.
     */
    public boolean isAllCallers(Tone tone) {
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(tone.getId()) == 0) {
                        if (toneBox.isDefault()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Equality here is whatever CallerLoader.isEquivalent decides, not object identity or an exact
     * msisdn match.
     */
    public boolean isCallerInTone(Context context, Tone tone, Caller caller) {
        ArrayList<Caller> callers = findCallersFromTone(tone);

        if (callers != null) {
            for (Caller c : callers) {
                if (CallerLoader.isEquivalent(c, caller)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only PERSONAL boxes count. The break stops after the first matching tone, so each box adds
     * its caller at most once, taken from getCaller() as is without the null filter that
     * getCallers applies.
     */
    public ArrayList<Caller> findCallersFromTone(Tone tone) {
        ArrayList<Caller> callers = new ArrayList<>();
        for (ToneBox toneBox : this.toneBoxes) {
            if (toneBox.getTones() != null) {
                for (Tone filledTone : toneBox.getTones()) {
                    if (filledTone.getId().compareTo(tone.getId()) == 0 &&
                            toneBox.getToneBoxType() == ToneBox.UserToneBoxType.PERSONAL) {
						callers.add(toneBox.getCaller());
						break;
                    }
                }
			}
		}
		return callers;
	}

    public ArrayList<Tone> getTonesFromCaller(Caller caller) {
		ArrayList<Tone> foundTones = new ArrayList<>();
        // No box for the caller gives an empty list rather than null.
        ToneBox toneBox = findToneBoxByCaller(caller);
        if (toneBox == null) {
            return foundTones;
        }

        for (Tone filledTone : toneBox.getTones()) {
            foundTones.add(new Tone(filledTone));
        }
		return foundTones;
	}

	/**
	 * Linear scan by id, which makes getTones quadratic in the number of tones.
	 */
	private boolean isInArray(ArrayList<Tone> tones, Tone tone) {
		for (Tone t : tones) {
			if (t.getId().compareTo(tone.getId()) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes duplicates by id and keeps the first occurrence: boxes holding [A, B] and [B, C]
	 * give [A, B, C], each wrapped in new Tone(...).
	 */
	public ArrayList<Tone> getTones() {
		ArrayList<Tone> tones = new ArrayList<>();
		for (ToneBox toneBox : this.toneBoxes) {

            for (Tone filledTone : toneBox.getTones()) {
				if (!isInArray(tones, filledTone)) {
					tones.add(new Tone(filledTone));
				}
			}
		}
		return tones;
	}

	private DataProvider(Context context) {
		// The cache is loaded eagerly here, so create() reads the database on the calling thread.
		rbtDB = new RbtDB(context);
		updateData();
	}

	private void updateData() {
		this.toneBoxes = rbtDB.selectToneBoxes();
	}

	public void setToneBoxes(Context context, ArrayList<ToneBox> toneBoxes) {
		// The cache is replaced before the table is emptied; with null the cache and the database
		// end empty and no contact sync runs.
		this.toneBoxes = toneBoxes != null ? toneBoxes : new ArrayList<ToneBox>();
		this.rbtDB.truncate();
		if (toneBoxes == null) {
			return;
		}
		// The passed list itself becomes the cache, so later changes the caller makes to it also
		// change this provider's data. The contact sync starts only after every box is inserted.
		for (ToneBox toneBox : toneBoxes) {
			this.rbtDB.insertToneBox(toneBox);
		}
		ContactsManager.syncAsync(context);
	}

    public void removeToneFromToneBox(Context context, Tone tone, ToneBox toneBox) {
        if (tone == null) {
            return;
        }
        // The argument is swapped for the cached box with the same id. If no box has that id, null
        // reaches rbtDB and getCaller() throws.
        toneBox = findToneBox(toneBox.getId());
        rbtDB.removeToneFromToneBox(tone, toneBox);
        // The reload has to come before removeContact, which drops the contact only when the
        // reloaded list has no box for that caller.
        updateData();
        removeContact(context, toneBox.getCaller());
    }

	public void removeToneFromCaller(Context context, Tone tone, Caller c) {
		if (tone == null) {
			return;
		}
        // Looked up by the caller's msisdn; if no box matches, null is passed to rbtDB.
        ToneBox toneBox = findToneBoxByCaller(c);
		rbtDB.removeToneFromToneBox(tone, toneBox);
		updateData();
		removeContact(context, c);
	}

	public void removeContact(Context context, Caller c) {
        if (c == null) {
            return;
        }
		// A caller who still has a box keeps the contact; only a caller left without a box is
		// removed.
		ToneBox toneBox = findToneBoxByCaller(c);
		if (toneBox == null) {
			ContactsManager.removeContactAsync(context, c);
		}
	}

	public void addToneToToneBox(Context context, ToneBox toneBox) {
        // An unknown id adds the whole box to the cache and the database. A known id appends only
        // the new tones to the cached box and inserts each of them under that id.
        ToneBox foundToneBox = findToneBox(toneBox.getId());
        if (foundToneBox == null) {
            this.toneBoxes.add(toneBox);
            rbtDB.insertToneBox(toneBox);
        } else {
            foundToneBox.getTones().addAll(toneBox.getTones());
            for (Tone tone : toneBox.getTones()) {
                rbtDB.insertToneIntoToneBox(toneBox.getId(), tone);
            }
        }
        // Reloading replaces the in-memory edits above with what the database now holds, and the
        // contact label below is built from that reloaded data.
        updateData();

		addContact(context, toneBox.getCaller());
	}

	public String getTonesStringFromCaller(Caller c) {
		ArrayList<Tone> tones = getTonesFromCaller(c);
		// Example: tones named A and B give "Tonos: A, B"; no tones gives "Tonos: " alone.
		String formatedStr = "Tonos: ";
		for (int i=0; i<tones.size(); i++) {
			if (i == 0) {
				formatedStr += tones.get(i).getName();
			} else {
				formatedStr += ", " +tones.get(i).getName();
			}
		}
		return formatedStr;
	}

	public void addContact(Context context, Caller caller) {
		// A null caller, as from a box with no caller, leaves contacts untouched.
		if (caller != null) {
			String tones = getTonesStringFromCaller(caller);
			ContactsManager.addContactEquivalentAsync(context, caller, tones);
		}
	}
}
