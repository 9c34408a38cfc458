/*
 * Chooses one phone mask handler per country and sends every masking call to that shared handler.
 * getCreateHandlerInstance must run first: getPhoneCode, getMinMaskedPhoneLength,
 * createPhoneNumberTextWatcher, putMask and putMaskWithoutPrefix all read the static field without
 * creating it. Choosing a handler also sets the app language and country through ConfigController.
 * removeCurrentPhoneMaskHandler undoes both, so the next use needs a new getCreateHandlerInstance
 * call.
 */
package br.com.fenrofen.rbt.phone;

import android.content.Context;
import android.widget.EditText;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.ConfigController;

import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;
import com.fenrofen.lib.ui.views.listeners.PhoneNumberTextWatcher;

/*Classe que centraliza o tratamento da máscara de telefone*/
public class RbtPhoneFactory {

    /**
     * Shared by all callers; set only in getCreateHandlerInstance and cleared in
     * removeCurrentPhoneMaskHandler.
     */
    private static PhoneMaskHandler phoneMaskHandler;

    public static String getPhoneCode(String phone) {
        return getMaskHandlerInstance().getPhoneCode(phone);
    }

    public static int getMinMaskedPhoneLength() {
        return getMaskHandlerInstance().getMinMaskedPhoneLength();
    }

    public static PhoneNumberTextWatcher createPhoneNumberTextWatcher(EditText editText) {
        return new PhoneNumberTextWatcher(editText, getMaskHandlerInstance());
    }

    public static PhoneMaskHandler getMaskHandlerInstance() {
        return phoneMaskHandler;
    }

    /**
     * The checks run in order, so a code listed in the cenam resource array wins over the later
     * "pe" and "ec" checks. The fixed codes use case-sensitive compareTo, while the cenam check
     * ignores case. An empty code gets a cenam handler with no country and selects no language.
     * Any other unmatched code falls to the Mexico handler with "es"; for example "BR" misses
     * "br", is not in the cenam list, and ends there.
     */
    public static PhoneMaskHandler getCreateHandlerInstance(Context context) {
        String ct = ConfigController.getInstance().getCountryString(context);

        if (ct.compareTo("ar") == 0) {
            phoneMaskHandler = new ArgentinaPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        } else if (ct.compareTo("br") == 0) {
            phoneMaskHandler = new BrazilPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "pt", ct);
        } else if (ct.compareTo("co") == 0) {
            phoneMaskHandler = new ColombiaPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        } else if (isCtInCenam(ct, context)) {
            phoneMaskHandler = new CenamPhoneMaskHandler(ct);
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        } else if ("".equals(ct)) {
            phoneMaskHandler = new CenamPhoneMaskHandler();
        } else if (ct.compareTo("pe") == 0) {
            phoneMaskHandler = new PeruPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        } else if (ct.compareTo("ec") == 0) {
            phoneMaskHandler = new EquadorPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        } else {
            phoneMaskHandler = new MexicoPhoneMaskHandler();
            ConfigController.getInstance().selectLanguageAndCountry(context, "es", ct);
        }
        return phoneMaskHandler;
    }

    public static String putMask(String phone) {
        return getMaskHandlerInstance().applyMask(phone);
    }

    public static String putMaskWithoutPrefix(String phone) {
        return getMaskHandlerInstance().applyMaskWithoutPrefix(phone);
    }

    /**
     * Linear, case-insensitive scan of the resource array; an empty array gives false.
     */
    public static boolean isCtInCenam(String ct, Context context) {
        String[] arrayCenam = context.getResources().getStringArray(R.array.rbt_cenam_countries_codes);
        for (String aux : arrayCenam) {
            if (aux.equalsIgnoreCase(ct)) {
                return true;
            }
        }
        return false;
    }

    public static void removeCurrentPhoneMaskHandler(Context context) {
        // Later masking calls need getCreateHandlerInstance before they have a handler again.
        phoneMaskHandler = null;
        ConfigController.getInstance().resetLanguageAndCountry(context);
    }
}
