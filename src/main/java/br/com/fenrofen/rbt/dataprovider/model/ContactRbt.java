/*
 * Pairs one Caller with the tones assigned to it. It passes name, msisdn and image requests to the
 * caller and keeps its tone list free of repeated tone ids.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactRbt {
    private Caller caller;
    private ArrayList<Tone> toneList;

    public ContactRbt(Caller c) {
        this.toneList = new ArrayList<Tone>();
        caller = c;
    }

    public String getName() {
         return caller.getName();
    }

    public String getMsisdn() {
        return caller.getMsisdn();
    }

    public Caller getCaller() {
        return caller;
    }

    public Uri getImageUri() {
        return caller.getImageUri();
    }

    public void setCaller(Caller caller) {
        this.caller = caller;
    }

    public ArrayList<Tone> getToneList() {
        return toneList;
    }

    public void setToneList(ArrayList<Tone> toneList) {
        this.toneList = toneList;
    }

    /**
     * TextUtils.equals is null-safe, so two tones whose ids are both null count as the same tone
     * and the new one is not added.
     */
    public void addMusicIfHasNot(Tone tone) {
        for(Tone t : this.toneList)
        {
            if(TextUtils.equals(t.getId(), tone.getId()))
            {
                return;
            }
        }
        toneList.add(tone);
    }

    /**
     * Always returns 0, whatever the caller.
     */
    public int getId() {
        return 0;
    }
}
