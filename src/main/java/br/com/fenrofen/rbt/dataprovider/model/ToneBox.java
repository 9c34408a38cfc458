/*
 * Named set of tones that applies either to all callers (DEFAULT), to one caller, or to a caller
 * group. The type enum is read by Gson under the same constant names. DaoToneBox stores the type's
 * name and restores it through the String overload of setToneBoxType.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ToneBox extends BaseResponse implements Serializable {

	public enum UserToneBoxType
	{
		@SerializedName("DEFAULT")
		DEFAULT,
		@SerializedName("PERSONAL")
		PERSONAL,
		@SerializedName("GROUP")
		GROUP,
	}

	private String id;
	private String msisdn; // * Número de celular (DDD+Numero)
	private String name; // * Nome do ICE box
	private Caller caller;
	private CallerGroup callerGroup;
	private UserToneBoxType toneBoxType;
	private String description;
	private String albumImageUrl;
	private ArrayList<Tone> tones;

    public ToneBox(){

    }

    /**
     * Copies the tone list into a new ArrayList, so adding or removing tones leaves rhs unchanged.
     * The Tone, Caller and CallerGroup objects themselves are still shared.
     */
    public ToneBox(ToneBox rhs){
        callerGroup = rhs.getCallerGroup();
        tones = new ArrayList<>(rhs.getTones());
        id = rhs.getId();
        msisdn = rhs.getMsisdn();
        name = rhs.getName();
        toneBoxType = rhs.getToneBoxType();
        caller = rhs.getCaller();
        description = rhs.getDescription();
        albumImageUrl = rhs.getAlbumImageUrl();
    }

    public UserToneBoxType getToneBoxType(){
		return toneBoxType;
	}

	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for a name that is not one of
	 * the three constants.
	 */
	public void setToneBoxType(String type) {
		toneBoxType = UserToneBoxType.valueOf(type);
	}

	public void setToneBoxType(UserToneBoxType type) {
		toneBoxType = type;
	}

	/**
	 * Tones are matched by id, not by object identity. A null argument does nothing.
	 */
	public void removeTone(Tone tone)
	{
        if(tone == null)
        {
            return;
        }
		for(int i = 0; i < this.tones.size(); i++)
		{
			if(this.tones.get(i).getId().compareTo(tone.getId()) == 0)
			{
				this.tones.remove(i);
			}
		}
	}

    /**
     * The caller's msisdn doubles as its id, and DaoToneBox writes it to the caller column.
     */
    public String getCallerId() {
        if(caller == null)
        {
            return null;
        }
        return caller.getMsisdn();
    }

    public ArrayList<Tone> getTones() {
		return tones;
	}

	public void setTones(ArrayList<Tone> tones) {
		this.tones = tones;
	}

	public boolean isDefault()
	{
		return toneBoxType == UserToneBoxType.DEFAULT;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only sets the type to DEFAULT; any caller or group already set stays in place.
	 */
	public void setAllCallers() {
		this.toneBoxType = UserToneBoxType.DEFAULT;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public CallerGroup getCallerGroup() {
		return callerGroup;
	}

	public void setCallerGroup(CallerGroup callerGroup) {
		this.callerGroup = callerGroup;
	}

    public Caller getCaller() {
        return caller;
    }

    public void setCaller(Caller caller) {
        this.caller = caller;
    }
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String parameterDescription) {
		this.description = parameterDescription;
	}

	public String getAlbumImageUrl() {
		return this.albumImageUrl;
	}

	public void setAlbumImageUrl(String parAlbumImageUrlDetail) {
		this.albumImageUrl = parAlbumImageUrlDetail;
	}
}
