package com.fenrofen.lib.ui.views.listeners;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class PhoneMaskHandler {

	public static class PhoneStatus {
		private boolean isValid;
		private boolean shouldConfirm;
		private boolean shouldEditPhoneNumber;

		public PhoneStatus(boolean isValid, boolean shouldConfirm, boolean shouldEditPhoneNumber) {
			this.isValid = isValid;
			this.shouldConfirm = shouldConfirm;
			this.shouldEditPhoneNumber = shouldEditPhoneNumber;
		}

		public void setShouldEditPhoneNumber(boolean shouldEditPhoneNumber) {
			this.shouldEditPhoneNumber = shouldEditPhoneNumber;
		}

		public boolean shouldEditPhoneNumber() {
			return shouldEditPhoneNumber;
		}

		public void setShouldConfirm(boolean confirm) {
			this.shouldConfirm = confirm;
		}

		public void setValid(boolean isValid) {
			this.isValid = isValid;
		}

		public boolean isValid() {
			return isValid;
		}

		public boolean shouldConfirm() {
			return shouldConfirm;
		}
	}

	public static class PhoneNumber implements Serializable {
		private String areaCode;
		private String carrierCode;
		private String ctCode;
		private String number;

		public String getAreaCode() {
			return areaCode;
		}

		public String getCarrierCode() {
			return carrierCode;
		}

		public String getCtCode() {
			return ctCode;
		}
		
		public String getNumber() {
			return number;
		}

		/**
		 * A null part is appended as the text "null".
		 */
		public String getNumberPlusAreaCode() {
			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append(areaCode);
			stringBuilder.append(number);

			return stringBuilder.toString();
		}
		
		public void setNumber(String number) {
			this.number = number;
		}

		public void setCtCode(String ctCode) {
			this.ctCode = ctCode;
		}

		public void setAreaCode(String areaCode) {
			this.areaCode = areaCode;
		}

		public void setCarrierCode(String carrierCode) {
			this.carrierCode = carrierCode;
		}
	}

	protected int maxSize;

	protected abstract ArrayList<MaskItem> getCurrentMask(String text);

	protected abstract ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String text);

	/**
	 * 'N' or 'n' marks a digit slot; every other character becomes a literal with its index, e.g.
	 * "(NN) NNNN" yields '(' at 0, ')' at 3, ' ' at 4.
	 */
	public ArrayList<MaskItem> createMask(String maskString) {
		char[] maskChars = maskString.toCharArray();

		ArrayList<MaskItem> mask = new ArrayList<MaskItem>();

		for (int i = 0; i < maskChars.length; i++) {
			if (maskChars[i] == 'N' || maskChars[i] == 'n') {
				continue;
			}

			MaskItem maskItem = new MaskItem(maskChars[i], i);

			mask.add(maskItem);
		}

		return mask;
	}

	public abstract PhoneStatus createPhoneNumber(final PhoneNumber phoneNumber, final String phoneNumberText);

	public abstract boolean areEquivalent(final String numberA, final String numberB);

	public abstract int getMinMaskedPhoneLength();

	public abstract int getPhoneLength(final String ctCode);

	public abstract int getPrefixPhoneLength(final String ctCode);

	public abstract int getMsisdnSize(String countryCode);

	public abstract String getPhoneCode(final String text);

	/**
	 * Keeps digits only: "(11) 98-7" becomes "11987".
	 */
	public static String getCleanNumbers(String msisdn) {
		return msisdn.replaceAll("\\D+", "");
	}

	public int getMaxSize() {
		return maxSize;
	}

	public String applyMask(String text) {
		ArrayList<MaskItem> mask = getCurrentMask(text);

		// Read after getCurrentMask, which sets maxSize for this number.
		int maxLength = maxSize;

		return putMask(mask, text, maxLength);
	}

	public String applyMaskWithoutPrefix(String text) {
		int maxLength = maxSize;

		ArrayList<MaskItem> mask = getCurrentMaskWithoutPrefix(text);

		return putMask(mask, text, maxLength);
	}

	/**
	 * Interleaves literals at their positions with digits from text and stops right after the last
	 * digit, so trailing literals are left off; "(NN) NNNN" with "123" gives "(12) 3". text must
	 * be non-empty.
	 */
	public String putMask(ArrayList<MaskItem> mask, String text, int maxLength) {
		char[] numberBytes = text.toCharArray();

		StringBuilder builder = new StringBuilder();

		int maskIndex = 0;
		int n = 0;
		// Room for maxLength digits plus every literal.
		int posMax = maxLength + mask.size();

		for (int i = 0; i < posMax; i++) {
			if (maskIndex < mask.size() && mask.get(maskIndex).position == i) {
				builder.append(mask.get(maskIndex).character);

				maskIndex++;
			} else {
				builder.append(numberBytes[n]);
				n++;

				if (n > numberBytes.length - 1) {
					break;
				}
			}
		}

		return builder.toString();
	}
}
