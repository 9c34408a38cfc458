package br.com.fenrofen.rbt.tone;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

/**
 * Called with the tone whose state has just changed.
 */
public interface ToneStateListener {
	
	void onToneStateChanged(Tone tone);

}
