/*
 * Reformats an EditText's phone number after each edit. The text is reduced to digits, masked
 * through the handler and written back, and the cursor is moved past or back over literal
 * characters. Because setText triggers this watcher again, the inside flag makes that nested call
 * return at once.
 */
package com.fenrofen.lib.ui.views.listeners;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

public class PhoneNumberTextWatcher implements TextWatcher {

	private boolean inside = false;
	/**
	 * Digits-only text from the previous pass, compared with the new digits to tell typing from
	 * deleting; while it is null, the edit counts as typing.
	 */
	private String lastText;

	private EditText edittxtMsisdn;

	private PhoneMaskHandler phoneMaskHandler;

	public PhoneNumberTextWatcher(EditText edittxtMsisdn, PhoneMaskHandler phoneMaskHandler) {
		this.edittxtMsisdn = edittxtMsisdn;
		this.phoneMaskHandler = phoneMaskHandler;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (inside) {
			return;
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (inside) {
			return;
		}
	}

	public void afterTextChanged(Editable editable) {
		if (inside) {
			return;
		}

		inside = true;

		doMask(edittxtMsisdn.getText().toString());

		inside = false;
		return;
	}

	private void doMask(String rawMsisdn) {
		String msisdn = PhoneMaskHandler.getCleanNumbers(rawMsisdn);
		// Called before getMaxSize below, because it updates the handler's maxSize for these
		// digits.
		ArrayList<MaskItem> mask = phoneMaskHandler.getCurrentMask(msisdn);

		// Limits the field to maxSize characters.
		edittxtMsisdn.setFilters(new InputFilter[] { new InputFilter.LengthFilter(phoneMaskHandler.getMaxSize()) });

		String maskedMsisdn;
		if (msisdn != null && msisdn.length() != 0) {
			int position = edittxtMsisdn.getSelectionStart();
			int fixedPosition = 0;
			
			if (lastText != null) {
				if (msisdn.length() > lastText.length()) {
					// More digits than last time means a character was typed, so the cursor is
					// moved back onto it before the adjustment.
					position--;

					fixedPosition = getPositiveCursor(mask, phoneMaskHandler.getMaxSize(), position);
				} else {
					fixedPosition = getNegativeCursor(mask, phoneMaskHandler.getMaxSize(), position);
				}
			} else {
				position--;

				fixedPosition = getPositiveCursor(mask, phoneMaskHandler.getMaxSize(), position);
			}

			maskedMsisdn = phoneMaskHandler.putMask(mask, msisdn, phoneMaskHandler.getMaxSize());

			edittxtMsisdn.setText(maskedMsisdn);
			edittxtMsisdn.setSelection(fixedPosition);
		} else {
			edittxtMsisdn.setText("");
			edittxtMsisdn.setSelection(0);
		}

		lastText = msisdn;
	}

	/**
	 * Each literal the cursor sits on pushes it one step further, then +1 places it after the
	 * typed digit; for example, literals at 0, 3 and 4 with adjusted cursor 3 give 6, just after
	 * "(12) 3".
	 */
	public static int getPositiveCursor(ArrayList<MaskItem> mask, int numberLength, int cursorPosition) {
		int fixedPosition = cursorPosition;
		int maskIndex = 0;

		for (int i = 0; i < numberLength; i++) {
			if (maskIndex < mask.size() && mask.get(maskIndex).position == i) {
				maskIndex++;
				
				if (fixedPosition == i) {
					fixedPosition++;
				}
			}
		}

		fixedPosition += 1;

		return fixedPosition;
	}

	/**
	 * Walking from the end, each literal directly before the cursor pulls it back one step; for
	 * example, literals at 0, 3 and 4 with cursor 5 give 3, just after "(12".
	 */
	public static int getNegativeCursor(ArrayList<MaskItem> mask, int numberLenght, int cursorPosition) {
		int fixedPosition = cursorPosition;
		int maskIndex = mask.size() - 1;

		for (int i = numberLenght - 1; i >= 0; i--) {
			if (maskIndex >= 0 && mask.get(maskIndex).position == i) {
				maskIndex--;

				if (fixedPosition > 0) {
					if (fixedPosition - 1 == i) {
						fixedPosition--;
					}
				}
			}
		}

		return fixedPosition;
	}
}
