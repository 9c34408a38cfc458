package br.com.fenrofen.rbt.configurations;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Control the business rules involving the currency management.
 */
public class CurrencyController {
	/** The Currency Controller instance. */
	private static CurrencyController instance;
    /** A HashMap that stores the country accepted currency of the countries of the app */
    private static Map<String, String> countryOveriddenCurrency;
    static {
        // Keys are lower-case two-letter country codes and lookups are case-sensitive, so "PE"
        // finds no override.
        if (countryOveriddenCurrency == null) {
            countryOveriddenCurrency = new HashMap<>();
            // if necessary add new countries
            countryOveriddenCurrency.put("ni", "$");
            countryOveriddenCurrency.put("hn", "$");
            countryOveriddenCurrency.put("sv", "$");
            countryOveriddenCurrency.put("pe", "S/");
        }
    }
    /** The String with the default Currency */
    private String defaultCurrencySymbol;

    /**
     * The Currency Controller instance getter.
     * @return The CurrencyController instance.
     */
	public static CurrencyController getInstance() {
		if (instance == null)
			instance = new CurrencyController();

		return instance;
	}

	/**
	 * The constructor.
	 */
	private CurrencyController() {
		super();
        // A default locale with no country, such as a plain "es", gives the generic currency sign.
        defaultCurrencySymbol = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
	}

    /**
     * Method for getting the correct currency for the country
     * @param countryAbbreviation the String with the 2-letter code that represents the country
     * @return the currency String symbol.
     */
	public String getCurrencySymbol(String countryAbbreviation) {
        // for countries whose currency symbol differs from the one of the default locale
        if (countryOveriddenCurrency.containsKey(countryAbbreviation)) {
            // For example "pe" gives "S/".
            return countryOveriddenCurrency.get(countryAbbreviation);
        } else  {
            // Read on every call rather than cached, so it follows the latest Locale.setDefault.
            return DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
        }
	}
}
