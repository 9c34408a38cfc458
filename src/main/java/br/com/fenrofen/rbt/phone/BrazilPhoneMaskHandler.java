/*
 * Validates and masks phone input whose last nine digits, starting with 6 to 9, form the number,
 * with the two digits before them as the area code. createPhoneNumber first rejects the lengths
 * isInvalidSize lists. It then uses getPhone to pull the nine-digit number from the raw text,
 * rejects a 0 in the area-code position, and stores the area code and number on the PhoneNumber.
 * getPhone tries the text after the last ')', then the last space-separated groups, then the last
 * nine digits of the whole text.
 */
package br.com.fenrofen.rbt.phone;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class BrazilPhoneMaskHandler extends PhoneMaskHandler {

    /**
     * Rejected digit counts are 10, 15, 17, under 9 and over 18, which leaves 9, 11, 12, 13, 14,
     * 16 and 18.
     */
    public static boolean isInvalidSize(String content) {
        return content.length() == 17 || content.length() == 15 || content.length() == 10 || content.length() < 9 || content.length() > 18;

    }

    @Override
    public String getPhoneCode(String msisdnTmp) {
        return msisdnTmp.substring(0,2);

    }

    @Override
    public boolean areEquivalent(String m1, String m2) {


        // Compares only the last 11 characters, so "5511987654321" equals "11987654321"; if either
        // side is shorter than 11 the two are never equivalent.
        if (m1.length()>=11 && m2.length()>=11) {

            return m1.substring(m1.length()- 11, m1.length()).compareTo(m2.substring(m2.length() - 11, m2.length())) == 0;

        }else{
            return  false;
        }

    }

    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        // maxSize stays 15 for both patterns, one more than the 14 characters of the four-digit
        // form.
        this.maxSize = 15;

        if(areaCode.length()>10){
            return createMask("(nn) nnnnn-nnnn");
        }else{
            return createMask("(nn) nnnn-nnnn");
        }

    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String areaCode) {
        this.maxSize = 10;

        if(areaCode.length()>8) {
            return createMask("nnnnn-nnnn");
        }else{
            return createMask("nnnn-nnnn");
        }
    }

    private boolean isCellPhone(String msisdnTmp) {
        return (msisdnTmp.startsWith("9") || msisdnTmp.startsWith("8") || msisdnTmp.startsWith("7") || msisdnTmp.startsWith("6"));
    }


    public String getPhone(String text) {
        String msisdnTmp = null;

        String[] splitted = text.split("\\)");
        // The piece after the last ')' must hold more than nine digits. For "(11) 98765-4321" it
        // cleans to exactly nine, so it is set to null and the space split below takes over.
        if (splitted.length > 0) {
            msisdnTmp = getCleanNumbers(splitted[splitted.length - 1]);
            if (msisdnTmp.length() > 9 && isCellPhone(msisdnTmp.substring(msisdnTmp.length() - 9))) {
                msisdnTmp = msisdnTmp.substring(msisdnTmp.length() - 9);
            } else {
                msisdnTmp = null;
            }
        } else if (splitted.length > 1) {
            msisdnTmp = getCleanNumbers(splitted[splitted.length - 1]);
            if (msisdnTmp.length() != 9 || !isCellPhone(msisdnTmp)) {
                msisdnTmp = null;
            }
        }

        if (msisdnTmp == null) {
            splitted = text.split(" ");
            if (splitted.length > 1) {
                msisdnTmp = getCleanNumbers(splitted[splitted.length - 1]);
                if (msisdnTmp.length() == 9) {
                    if (!isCellPhone(msisdnTmp)) {
                        msisdnTmp = null;
                    }
                } else if (msisdnTmp.length() == 4) {
                    // A 4-digit last group is accepted only after a 5-digit group, and the two
                    // make the mobile number.
                    msisdnTmp = getCleanNumbers(splitted[splitted.length - 2]) + msisdnTmp;
                    if (!((msisdnTmp.length() == 9) && (isCellPhone(msisdnTmp)))) {
                        msisdnTmp = null;
                    }
                } else {
                    msisdnTmp = null;
                }
            }
        }

        if (msisdnTmp == null) {
            // The last resort keeps the last nine digits of the whole text; createPhoneNumber
            // calls isInvalidSize first, so at least nine digits are present.
            msisdnTmp = getCleanNumbers(text);
            msisdnTmp = msisdnTmp.substring(msisdnTmp.length() - 9, msisdnTmp.length());
            if (!(isCellPhone(msisdnTmp))) {
                msisdnTmp = null;
            }
        }

        return msisdnTmp;
    }

    @Override
    public int getMsisdnSize(String text) {
        // Always 2 + 9 = 11, since neither length depends on the text.
        return getPrefixPhoneLength(text)+getPhoneLength(text);
    }

    @Override
    public int getMinMaskedPhoneLength() {
        return 14;
    }

    @Override
    public int getPhoneLength(String areaCodeTmp) {
        return 9;
    }

    @Override
    public int getPrefixPhoneLength(String areaCodeTmp) {
        return 2;
    }

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {

        PhoneStatus status = new PhoneStatus(true, false, false);
        String cleanText = getCleanNumbers(text);
        if (BrazilPhoneMaskHandler.isInvalidSize(cleanText)){
            status.setValid(false);
            return status;
        }

        String sub9String = getPhone(text);

        if (sub9String == null) {
            status.setValid(false);
            return status;
        }


        // For these lengths the character 11 from the end is the first area-code digit, and a 0
        // there is rejected, e.g. "01987654321".
        if ((cleanText.length() == 18 || cleanText.length() == 16 || cleanText.length() == 14 || cleanText.length() == 13 || cleanText.length() == 11) && (cleanText.charAt(cleanText.length() - 11) == '0')) {
            status.setValid(false);
            return status;
        }



        // A 12-digit input that does not start with 0 asks for confirmation and editing;
        // "011987654321" passes unflagged and gets area code "11".
        if (cleanText.length() == 12) {
            if ((cleanText.charAt(cleanText.length() - 12) != '0')) {
                status.setShouldConfirm(true);
                status.setShouldEditPhoneNumber(true);
            }
        }

        if (cleanText.length() == 9) {
            status.setShouldConfirm(true);

        } else {
            // The area code is the two digits before the last nine, e.g. "11" from "11987654321".
            msisdn.setAreaCode(cleanText.substring(cleanText.length() - 11, cleanText.length() - 9));
        }

        msisdn.setNumber(sub9String);
        return status;
    }
}
