/*
 * Callbacks for a tone list item being selected or deselected.
 */
package br.com.fenrofen.rbt.tone;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

public interface OnSelectToneListItemListener{

    boolean onSelectTone(Tone tone, boolean keepCallingForEachTone);

    boolean onDisselectTone(Tone tone);

}
