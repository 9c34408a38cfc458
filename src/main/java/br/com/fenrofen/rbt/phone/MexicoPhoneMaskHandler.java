/*
 * Splits ten-digit input into an area code and a local number. Area codes 33, 55 and 81 take two
 * digits and all others take three, so the parts total ten. isTwoDigitsPrefix drives
 * getPhoneLength, getPhoneCode, the prefixed mask and createPhoneNumber, while
 * getPrefixPhoneLength and the unprefixed mask go by the text's length instead.
 */
package br.com.fenrofen.rbt.phone;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class MexicoPhoneMaskHandler extends PhoneMaskHandler {




    @Override
    public int getPhoneLength(String areaCodeTmp) {

        // Eight local digits after a two-digit area code and seven after a three-digit one, giving
        // ten either way.
        if(isTwoDigitsPrefix(areaCodeTmp))
            return 8;

        return 7;
    }

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {

        PhoneStatus phoneStatus = new PhoneStatus(true, false, false);

        String cleanText = getCleanNumbers(text);

        // Seven or eight digits are stored as a bare number flagged for confirmation; ten or more
        // have no setValid call and keep the constructor's value.
        if (cleanText.length() < 7) {
            phoneStatus.setValid(false);
        }else if (cleanText.length() < 9) {
            msisdn.setNumber(cleanText);
            phoneStatus.setShouldConfirm(true);
        } else if (cleanText.length() == 9) {
            phoneStatus.setValid(false);
        } else {

            // "5512345678" splits into "55" and "12345678", and "6641234567" into "664" and
            // "1234567".
            if(isTwoDigitsPrefix(cleanText)){
                msisdn.setAreaCode(cleanText.substring(0, 2));
                msisdn.setNumber(cleanText.substring(2));
            }else {
                msisdn.setAreaCode(cleanText.substring(0, 3));
                msisdn.setNumber(cleanText.substring(3));
            }
        }

        return phoneStatus;
    }

    @Override
    public boolean areEquivalent(String m1, String m2) {

        // Compares the last ten characters; null or shorter input is never equivalent.
        if(m1 != null && m1.length() >= 10 && m2!=null && m2.length()>=10){
            return m1.substring(m1.length()-10, m1.length()).compareTo(m2.substring(m2.length()-10, m2.length())) == 0;

        }else {
            return false;
        }
    }

    @Override
    public int getPrefixPhoneLength(String msisdnTmp) {

        // Eight or more characters mean a two-digit area code and seven or fewer a three-digit
        // one, matching the local lengths from getPhoneLength.
        if(msisdnTmp.length()>7){
            return 2;
        }else{
            return 3;
        }
    }

    @Override
    public String getPhoneCode(String msisdnTmp) {
        if(isTwoDigitsPrefix(msisdnTmp)){
            return msisdnTmp.substring(0,2);
        }else{
            return msisdnTmp.substring(0,3);

        }
    }

    private boolean isTwoDigitsPrefix(String msisdnTmp){
        return msisdnTmp.startsWith("33")
                || msisdnTmp.startsWith("55")
                || msisdnTmp.startsWith("81");
    }


    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        this.maxSize = 14;
        if(isTwoDigitsPrefix(areaCode)){
            return createMask("(nn) nnnn-nnnn");
        }else {
            return createMask("(nnn) nnn-nnnn");
        }
    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String areaCode) {
        this.maxSize = 9;
        if(areaCode.length()>7) {
            return createMask("nnnn-nnnn");
        }else{
            return createMask("nnn-nnnn");
        }
    }

    @Override
    public int getMinMaskedPhoneLength() {
        return 14;
    }

    @Override
    public int getMsisdnSize(String phone) {
        return 10;
    }
}
