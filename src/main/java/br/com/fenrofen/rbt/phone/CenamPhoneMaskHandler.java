/*
 * Validates and masks eight-digit numbers, optionally preceded by a three-digit code that must
 * match the country the ct string selects. createPhoneNumber maps that code through getContryCode
 * and compares it with CountryCodes.getByCt(ct). areEquivalent uses the same ct to decide whether
 * suffix matching applies. Both masks are the same eight-digit pattern, so maxSize is always 9.
 */
package br.com.fenrofen.rbt.phone;

import br.com.fenrofen.rbt.register.controllers.CountryCodes;

import com.fenrofen.lib.ui.views.listeners.MaskItem;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.util.ArrayList;

public class CenamPhoneMaskHandler extends PhoneMaskHandler {

    /**
     * Selects the country through CountryCodes.getByCt; the no-argument constructor leaves it
     * empty.
     */
    private String ct = "";

    public CenamPhoneMaskHandler() {
    }

    public CenamPhoneMaskHandler(String ct) {
        this.ct = ct;
    }

    @Override
    public PhoneStatus createPhoneNumber(PhoneNumber msisdn, String text) {
        PhoneStatus status = new PhoneStatus(true, false, false);
        String cleanText = getCleanNumbers(text);

        if (cleanText.length() == 8) {
            status.setValid(true);
            status.setShouldConfirm(false);
            msisdn.setNumber(cleanText);
        } else if (cleanText.length() == 11) {
            // An unknown code gives null and is rejected; a known code is accepted only when it is
            // the same constant getByCt returns for ct.
            CountryCodes contryCode = getContryCode(cleanText.substring(0, 3));
            if (contryCode == null || contryCode != CountryCodes.getByCt(ct)){
                status.setValid(false);
            } else{
                status.setValid(true);
            }
            // Area code and number are stored even when the code was rejected, e.g. "50212345678"
            // gives area code "502" and number "12345678".
            msisdn.setAreaCode(cleanText.substring(0, 3));
            msisdn.setNumber(cleanText.substring(3));
        } else {
            status.setValid(false);
        }
        return status;
    }

    @Override
    public int getPhoneLength(String areaCodeTmp) {
        return 8;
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

        // Apart from an exact match, suffix comparison applies only when one side starts with the
        // selected country's dial code; if that code is 502, "50212345678" and "12345678" match.
        if (m1.startsWith(String.valueOf(CountryCodes.getByCt(ct).countryDialCode)) || m2.startsWith(String.valueOf(CountryCodes.getByCt(ct).countryDialCode))) {
            int size = m1.length() <= m2.length() ? m1.length() : m2.length();
            for (int i = 1; i <= size; i++) {
                if (m1.charAt(m1.length()-i) != m2.charAt(m2.length()-i)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMsisdnSize(String text) {
        return text.length();
    }

    @Override
    public int getMinMaskedPhoneLength() {
        return 9;
    }

    @Override
    public int getPrefixPhoneLength(String areaCodeTmp) {
        return 0;
    }


    @Override
    protected ArrayList<MaskItem> getCurrentMask(String areaCode) {
        this.maxSize = 9;
        return createMask("nnnn-nnnn");
    }

    @Override
    protected ArrayList<MaskItem> getCurrentMaskWithoutPrefix(String s) {
        this.maxSize = 9;
        return createMask("nnnn-nnnn");
    }

    /**
     * Maps 502 to 506 to their constants; any other number, or text Integer.parseInt rejects,
     * gives null.
     */
    private CountryCodes getContryCode(String phoneCode){
        try {
            int intPhoneCode = Integer.parseInt(phoneCode);
            switch (intPhoneCode){
                case 502:
                    return CountryCodes.GUATEMALA;
                case 503:
                    return CountryCodes.EL_SALVADOR;
                case 504:
                    return CountryCodes.HONDURAS;
                case 505:
                    return CountryCodes.NICARAGUA;
                case 506:
                    return CountryCodes.COSTA_RICA;
            }
        }catch (NumberFormatException ignore){
            return null;
        }
        return null;
    }
}
