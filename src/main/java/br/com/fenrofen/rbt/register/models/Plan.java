/*
 * Describes one subscription plan with its brand, name, periodicity, price, availability and
 * banner list. Only brand and name have setters; the other fields are read-only here.
 */
package br.com.fenrofen.rbt.register.models;

import java.util.ArrayList;

public class Plan {

    public static final String PLAN_DEFAULT = "plan_default";
    public static final String PLAN_FREEMIUM = "plan_freemium";

    private int brand;
    private String name;
    private String periodicity;
    private String price;
    private boolean isAvailable;
    private ArrayList<Banner> banners;


    public String getPrice() {
        return price;
    }

    public String getPeriodicity() {
        return periodicity;
    }

    /**
     * Reads only the first banner. A missing or empty list returns null, so callers must handle a
     * null URL.
     */
    public String getBannerUrl() {
        if (banners == null || banners.size() == 0) {
            return null;
        }
        return banners.get(0).getUrl();
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
