/*
 * Validates and masks ten-digit numbers starting with 3. These are also accepted as twelve digits
 * with the prefix 573, which createPhoneNumber splits into a two-digit area code and the ten-digit
 * rest. areEquivalent needs both sides to be at least ten long and then matches by suffix; both
 * masks use the same eleven-character pattern.
 */
package br.com.fenrofen.rbt.phone;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class ColombiaPhoneMaskHandler extends PhoneMaskHandler {

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {
        PhoneStatus status = new PhoneStatus(true, false, false);
        String cleanText = getCleanNumbers(text);
        // The ten-digit form keeps shouldConfirm false and stores all its digits as the number.
        if (cleanText.length() == 10 && cleanText.charAt(0) == '3') {
            status.setValid(true);
            status.setShouldConfirm(false);
            msisdn.setNumber(cleanText);
        } else if (cleanText.length() == 12 && "573".equals(cleanText.substring(0, 3))) {
            status.setValid(true);
            msisdn.setAreaCode(cleanText.substring(0, 2));
            msisdn.setNumber(cleanText.substring(2));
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

        // Since both sides have ten or more characters, the suffix loop compares at least ten of
        // them, e.g. "573001234567" equals "3001234567".
        if (m1.length()>=10 && m2.length()>=10) {

            if (m1.compareTo(m2) == 0) {
                return true;

            }

            int size = m1.length() <= m2.length() ? m1.length() : m2.length();
            for (int i = 1; i <= size; i++) {
                if (m1.charAt(m1.length() - i) != m2.charAt(m2.length() - i)) {
                    return false;
                }
            }

            return true;
        }else{
            return false;
        }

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
        return 0;
    }



    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        // maxSize equals the pattern's 11 characters.
        this.maxSize = 11;
        return createMask("nnnnnn-nnnn");
    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String s) {
        this.maxSize = 11;
        return createMask("nnnnnn-nnnn");
    }
}
