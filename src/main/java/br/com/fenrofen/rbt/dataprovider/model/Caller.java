/*
 * Serializable contact model. The msisdn is normalised whenever it is set: it is cleaned by
 * PhoneMaskHandler and then cut to the size the phone mask handler reports. The displayed phone
 * number falls back to the msisdn. The image URI is kept as a String because android.net.Uri is
 * not Serializable. A static helper filters callers by name.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import android.content.Context;
import android.net.Uri;

import br.com.fenrofen.rbt.phone.RbtPhoneFactory;

import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.io.Serializable;
import java.util.ArrayList;

public class Caller implements Serializable
{
	private String name = null;
	private String msisdn = null;
	private String phoneNumber = null;
	private String callerGroupId;
    private String rawContactId;
    private String imageUri = null;
    private String contactLocalId = null;

    public String getContactLocalId() {
        return contactLocalId;
    }

    public void setContactLocalId(String contactLocalId) {
        this.contactLocalId = contactLocalId;
    }

    /**
     * Copies six fields from c. rawContactId keeps its current value, and the name passes through
     * the same setters used elsewhere, so the msisdn is normalised again.
     */
    public void copy(Context context, Caller c)
    {
        setContactLocalId(c.getContactLocalId());
        setName(c.getName());
        setMsisdn(c.getMsisdn());
        setCallerGroupId(c.getCallerGroupId());
        setImageUri(c.getImageUri());
        setPhoneNumber(c.getPhoneNumber());
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getMsisdn()
	{
		return msisdn;
	}
	
	public void setMsisdn(String msisdn)
	{
        String cleanNumbers = PhoneMaskHandler.getCleanNumbers(msisdn);

        // If the cleaned number is longer than the allowed size, only its last digits are kept.
        // For example, with a size of 11 and 13 cleaned digits, substring(2, 13) drops the first
        // two digits.
        int msisdnSize = RbtPhoneFactory.getMaskHandlerInstance().getMsisdnSize(cleanNumbers);
        if (cleanNumbers != null && cleanNumbers.length() > msisdnSize) {
            cleanNumbers = cleanNumbers.substring(cleanNumbers.length() - msisdnSize, cleanNumbers.length());
        }

		this.msisdn = cleanNumbers;
	}
	
	public String getPhoneNumber()
	{
        // The first call adopts the current msisdn and stores it, so later setMsisdn calls no
        // longer change the phone number returned here.
        if(phoneNumber == null){
            phoneNumber = msisdn;
        }
		return phoneNumber;
	}

    public Uri getImageUri() {
        if(imageUri == null)
        {
            return null;
        }

        return Uri.parse(imageUri);
    }

    public void setImageUri(Uri uri) {
        // A null uri is ignored, so an image set earlier cannot be cleared through this method.
        if(uri == null)
        {
            return;
        }

        this.imageUri = uri.toString();
    }

    /**
     * Matches a case-insensitive substring of the name, using the default locale for lowercasing.
     * Callers with a null name never match. An empty constraint keeps every caller that has a
     * name.
     */
    public static ArrayList<Caller> performFiltering(CharSequence constraint, ArrayList<Caller> callerList) {
        final String filterString = constraint.toString().toLowerCase();

        int count = callerList.size();
        final ArrayList<Caller> nlist = new ArrayList<>(count);

        for (Caller callerItem : callerList) {
            if (callerItem.getName() != null && callerItem.getName().toLowerCase().contains(filterString)) {
                nlist.add(callerItem);
            }
        }

        return nlist;
    }

    public String getCallerGroupId() {
        return callerGroupId;
    }

    public void setCallerGroupId(String callerGroupId) {
        this.callerGroupId = callerGroupId;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }
}
