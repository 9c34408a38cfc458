/*
 * Validates and masks phone input by the digit count of the text after getCleanNumbers.
 * createPhoneNumber picks a branch for each length, sets the status flags and, in most accepted
 * branches, stores the digits on the given PhoneNumber. getPrefixPhoneLength and the two mask
 * methods switch on the same lengths, and each mask method sets the inherited maxSize to its
 * pattern's character count before calling createMask. areEquivalent treats two numbers as the
 * same when the shorter is a suffix of the longer.
 */
package br.com.fenrofen.rbt.phone;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class ArgentinaPhoneMaskHandler extends PhoneMaskHandler {

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {
        PhoneStatus status = new PhoneStatus(true, false, false);
        String cleanText = getCleanNumbers(text);

        // Lengths 6 to 8 are accepted but flagged for confirmation, 10 is accepted without storing
        // a number, and 9 falls to the final else and is rejected.
        if (cleanText.length() < 6) {
            status.setValid(false);
        } else if (cleanText.length() >= 6 && cleanText.length() <= 8) {
            status.setValid(true);
            status.setShouldConfirm(true);
            msisdn.setNumber(cleanText);
        } else if (cleanText.length() == 10) {
            status.setValid(true);
        } else if (cleanText.length() == 11) {
            if (cleanText.charAt(0) == '9') {
                status.setValid(true);
                msisdn.setNumber(cleanText);
            } else {
                status.setValid(false);
            }
        } else if (cleanText.length() == 12 && ("54".equals(cleanText.substring(0, 2)) || "15".equals(cleanText.substring(2, 4)))) {
            status.setValid(true);
            msisdn.setNumber(cleanText);
        } else if (cleanText.length() == 13 && "549".equals(cleanText.substring(0, 3))) {
            status.setValid(true);
            msisdn.setNumber(cleanText);
        } else if (cleanText.length() == 14 && "54".equals(cleanText.substring(0, 2)) && "15".equals(cleanText.substring(4, 6))) {
            status.setValid(true);
            msisdn.setNumber(cleanText);
        } else {
            status.setValid(false);
        }
        return status;
    }

    @Override
    public int getPhoneLength(String areaCodeTmp) {
        return 10;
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
        // Compares from the last character back over the shorter length, so "5491123456789" and
        // "1123456789" are equivalent, and an empty string matches anything.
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
        return 11;
    }

    @Override
    public int getPrefixPhoneLength(String areaCodeTmp) {
        // For lengths 6–8 (6 gives 4) and 11–14 (13 gives 3), returns how far the length is from
        // 10; 9, 10 and any other length give 0.
        if (areaCodeTmp.length() < 10) {

            switch (areaCodeTmp.length()) {
                case 6:
                    return 4;
                case 7:
                    return 3;
                case 8:
                    return 2;

            }
        } else if (areaCodeTmp.length() == 11) {
            return 1;
        } else if (areaCodeTmp.length() == 12) {
            return 2;
        } else if (areaCodeTmp.length() == 13) {
            return 3;
        } else if (areaCodeTmp.length() == 14) {
            return 4;
        }
        return 0;
    }


    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        this.maxSize = 12;
        return createMask("nn-nnnn-nnnn");
    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String s) {

        // Lengths 6 to 9 get shorter patterns; 10 and every other length use the full
        // twelve-character pattern.
        switch (s.length()) {
            case 6:
                this.maxSize = 7;
                return createMask("nn-nnnn");
            case 7:
                this.maxSize = 8;
                return createMask("nnn-nnnn");
            case 8:
                this.maxSize = 9;
                return createMask("nnnn-nnnn");
            case 9:
                this.maxSize = 11;
                return createMask("n-nnnn-nnnn");
            default:
                this.maxSize = 12;
                return createMask("nn-nnnn-nnnn");
        }
    }
}
