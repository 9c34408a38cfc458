/*
 * Holds a price lookup result: a nested, Serializable details object whose price is a string,
 * exposed only through getters.
 */
package br.com.fenrofen.rbt.download.claromusica;

import java.io.Serializable;

public class GetPriceResponse implements Serializable{

    private Detail details;

    public Detail getDetails() {
        return details;
    }

    public static class Detail implements Serializable {
        private String price ;

        public String getPrice() {
            return price;
        }
    }

}
