/*
 * Maps each supported country to a lowercase two-letter code, an idClaro number, a countryDialCode
 * and a flag drawable resource. getByCt finds an entry from the two-letter code, ignoring case.
 */
package br.com.fenrofen.rbt.register.controllers;

import br.com.fenrofen.rbt.R;

public enum CountryCodes {

    /**
     * -1 in the last argument, the same value as NO_FLAG_FOR_COUNTRY, marks entries that have no
     * flag drawable.
     */
    MEXICO("mx",268L, 52, -1),
    BRAZIL("br",271L, 55, -1),
    ARGENTINA("ar",273L, 54, -1),
    COLOMBIA("co",277L, 57, -1),
    PERU("pe",292L, 51, -1),
    REPUBLICA_DOMINICANA("do",294L, 1809, -1),
    PANAMA("pa",304L, 507, -1),
    EQUADOR("ec",305L, 593, -1),
    GUATEMALA("gt",307L, 502, R.drawable.guatemala),
    NICARAGUA("ni",308L, 505, R.drawable.nicuaragua),
    HONDURAS("hn",309L, 504, R.drawable.honduras),
    EL_SALVADOR("sv",315L, 503, R.drawable.el_salvador),
    PARAGUAY("py",316L, 595, -1),
    URUGUAY("uy",317L, 598, -1),
    CHILE("cl",318L, 56, -1),
    COSTA_RICA("cr",361L, 506, R.drawable.costa_rica);

    private static final int NO_FLAG_FOR_COUNTRY = -1;
    public long idClaro;
    public String ct;
    public int countryDialCode;
    public int flagDrawable;

    CountryCodes(String ct, long idClaro,int countryDialCode, int flagDrawable) {
        this.ct = ct;
        this.idClaro = idClaro;
        this.countryDialCode = countryDialCode;
        this.flagDrawable = flagDrawable;
    }

    /**
     * Lowercases the input first, so "MX" and "mx" both give MEXICO. Null or an unknown code gives
     * null. The switch repeats each constant's ct by hand, so a new constant must also get a case
     * here or it can never be found.
     */
    public static CountryCodes getByCt(String ct){
        if(ct != null){
            switch (ct.toLowerCase()){
                case "mx":
                    return MEXICO;
                case "br":
                    return BRAZIL;
                case "ar":
                    return ARGENTINA;
                case "co":
                    return COLOMBIA;
                case "pe":
                    return PERU;
                case "do":
                    return REPUBLICA_DOMINICANA;
                case "pa":
                    return PANAMA;
                case "ec":
                    return EQUADOR;
                case "gt":
                    return GUATEMALA;
                case "ni":
                    return NICARAGUA;
                case "hn":
                    return HONDURAS;
                case "sv":
                    return EL_SALVADOR;
                case "py":
                    return PARAGUAY;
                case "uy":
                    return URUGUAY;
                case "cl":
                    return CHILE;
                case "cr":
                    return COSTA_RICA;
            }
        }
        return null;
    }
}
