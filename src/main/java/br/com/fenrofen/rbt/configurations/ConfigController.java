package br.com.fenrofen.rbt.configurations;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.CountryCodes;

import java.util.Locale;

/**
 * Control the business rules involving localization.
 */
public class ConfigController {

	private String currencySymbol;
	private static ConfigController instance;

	/**
	 * Lazily created on first call; every caller shares this one instance, so the currency symbol
	 * set here is global.
	 */
	public static ConfigController getInstance() {
		if (instance == null)
			instance = new ConfigController();

        return instance;
    }
    /**
     * The constructor.
     */
	private ConfigController() {
		super();
	}

    /**
     * Getter country String from SharedPreferences
     * @param context the current context
     * @return a String of the country
     */
	public String getCountryString(Context context) {
		String country = RbtPreferences.getPreference(context, RbtPreferences.KEY_COUNTRY_CODE);

		// With no stored country, falls back to the rbt_country string resource.
		if (country == null) {
			return context.getString(R.string.rbt_country);
		} else {
			return country;
		}
	}

    /**
     * Setter country String to SharedPreferences
     * @param context the current context
     * @param country the String to store in SharedPreferences
     */
	public void setCountryString(Context context, String country) {
		// Stored lower-cased, like selectLanguageAndCountry, so readers see one case; a null
		// country throws NullPointerException.
		RbtPreferences.savePreference(context, RbtPreferences.KEY_COUNTRY_CODE, country.toLowerCase());
	}

    /**
     * Getter for the country code, always the Claro id of Mexico
     * @return the Claro id of the country
     */
	public long getCountryCode() {
        // Ignores the stored country and always returns the Mexico value.
        return CountryCodes.MEXICO.idClaro;
	}

	/**
     * Changes the language setting and the currency symbol for the given country.
	 * @param context the current context
	 * @param languageAbbreviation The abbreviation of the language to use.
	 * @param countryAbbreviation The abbreviation that has the messages and news translations needed.
	 */
	public void selectLanguageAndCountry(Context context, String languageAbbreviation, String countryAbbreviation) {
		// Only a non-empty country changes the default locale, e.g. "es" and "mx" give es_MX;
		// otherwise the current default is re-applied.
		if (countryAbbreviation != null && !"".equals(countryAbbreviation)) {
			Locale locale = new Locale(languageAbbreviation, countryAbbreviation.toUpperCase());
			Locale.setDefault(locale);
		}
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
        // Must run after Locale.setDefault, because the currency fallback reads the default
        // locale; a null country finds no override.
        instance.setCurrencySymbol(CurrencyController.getInstance().getCurrencySymbol(countryAbbreviation));
        Resources resources = context.getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
        // keep the selected country in the preferences
		if (countryAbbreviation != null && !countryAbbreviation.equals("")) {
			// Saved lower-cased, matching setCountryString.
			RbtPreferences.savePreference(context, RbtPreferences.KEY_COUNTRY_CODE, countryAbbreviation.toLowerCase());
		}
	}

    /**
     * Setter for the currency symbol of the selected country
     * @param currencySymbol the currency symbol
     */
    private void setCurrencySymbol(String currencySymbol) {
        instance.currencySymbol = currencySymbol;
    }

    /**
     * Getter for the currency symbol of the selected country
     * @return String the currency symbol
     */
    public String getCurrencySymbol() {
        return instance.currencySymbol;
    }

    /**
	 * This method will be called when you need to change to the original application settings.
	 * Changes the language setting to Spanish and removes the stored country.
	 * 
	 * @param context the current context
	 * 
	 */
	public void resetLanguageAndCountry(Context context) {
		Locale locale = new Locale("es");
		Locale.setDefault(locale);

		Configuration config = new Configuration();
		config.locale = Locale.getDefault();

		Resources resources = context.getResources();

		resources.updateConfiguration(config, resources.getDisplayMetrics());

        // With the key gone, getCountryString falls back to the string resource.
        RbtPreferences.removePreference(context, RbtPreferences.KEY_COUNTRY_CODE);
	}

}
