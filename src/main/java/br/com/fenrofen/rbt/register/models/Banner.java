/*
 * Holds one banner's url; with no setter, parsing fills it.
 */
package br.com.fenrofen.rbt.register.models;

public class Banner {

    private String url;

    public String getUrl() {
        return url;
    }
}
