/*
 * Validates and masks nine-digit numbers by the digit count after getCleanNumbers; only the
 * twelve-digit form with prefix 593 stores its digits on the PhoneNumber. areEquivalent matches
 * any two strings where the shorter is a suffix of the longer, and both masks use one
 * ten-character pattern.
 */
package br.com.fenrofen.rbt.phone;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class EquadorPhoneMaskHandler extends PhoneMaskHandler {

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {
        PhoneStatus status = new PhoneStatus(true, false, false);
        String cleanText = getCleanNumbers(text);

        if (cleanText.length() < 9) {
            status.setValid(false);
        } else if (cleanText.length() == 9) {
            status.setValid(true);
        }else if (cleanText.length() == 10 && cleanText.charAt(0) == '0') {
            status.setValid(true);
        } else if (cleanText.length() == 12 && "593".equals(cleanText.substring(0, 3))) {
            status.setValid(true);
            msisdn.setNumber(cleanText);
        } else {
            status.setValid(false);
        }
        return status;
    }

    @Override
    public int getPhoneLength(String areaCodeTmp) {
        return 9;
    }

    @Override
    public String getPhoneCode(String msisdnTmp) {
        return "";
    }


    @Override
    public boolean areEquivalent(String m1, String m2) {
        if (m1.compareTo(m2) == 0) {
            return true;
        }
        // The loop runs over the shorter length, so "593987654321" and "987654321" are equivalent,
        // and an empty string matches anything.
        int size = m1.length() <= m2.length() ? m1.length() : m2.length();
        for (int i = 1; i <= size; i++) {
            if (m1.charAt(m1.length() - i) != m2.charAt(m2.length() - i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getMsisdnSize(String text) {
        return text.length();
    }

    @Override
    public int getMinMaskedPhoneLength() {
        return 10;
    }

    @Override
    public int getPrefixPhoneLength(String areaCodeTmp) {
        return 0;
    }



    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        // maxSize equals the 10 characters of the pattern.
        this.maxSize = 10;
        return createMask("nnnnn-nnnn");
    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String s) {
        this.maxSize = 10;
        return createMask("nnnnn-nnnn");
    }
}
