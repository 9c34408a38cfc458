/*
 * Keeps values handed from one screen to another in one shared instance: a list of keyed items
 * plus a separate slot for a single bitmap. Adding under a key that already exists overwrites that
 * item's value, so the add methods never leave two items with one key. Readers get null for an
 * unknown key, and values stay until removeByKey deletes them.
 */
package com.fenrofen.lib.navigation;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @brief Keeps data passed between screens of the application, stored by key.
 * Example:
 * NavigationDataProvider provider = NavigationDataProvider.getInstance();
 * provider.addSerializable(key, data);
 * data = provider.getSerializable(key);
 */
public class NavigationDataProvider {

    /**
     * Key/value pair stored without a fixed type, so getters cast data back: a key added with a
     * non-String Serializable makes getString throw ClassCastException.
     */
    public class Item<T> {
        T data;
        String key;
        public Item(String keyParam, T dataParam) {
            data = dataParam;
            key = keyParam;
        }
    }

    private ArrayList<Item> datas = new ArrayList<>();

    private Bitmap temporaryBitmap = null;

    private static NavigationDataProvider instance;

    /**
     * Created lazily on the first call and then shared, so every caller sees the same items and
     * bitmap.
     */
    public static NavigationDataProvider getInstance() {
        if (instance == null) {
            instance = new NavigationDataProvider();
        }
        return instance;
    }

    private NavigationDataProvider() {

    }

    public void addSerializable(String key, Serializable data) {
        Item item = findByKey(key);
        if (item == null) {
            datas.add(new Item(key, data));
        } else {
            item.data = data;
        }
    }

    public void addString(String key, String data) {
        Item item = findByKey(key);
        if (item == null) {
            datas.add(new Item(key, data));
        } else {
            item.data = data;
        }
    }

    public String getString(String key) {
        Item item = findByKey(key);
        if (item == null) {
            return null;
        }
        return (String) item.data;
    }

    public void setTemporaryBitmap(Bitmap bitmap) {
        this.temporaryBitmap = bitmap;
    }

    public Bitmap getTemporaryBitmap() {
        return this.temporaryBitmap;
    }

    public Bitmap clearTemporaryBitmap() {
        this.temporaryBitmap = null;
        return temporaryBitmap;
    }

    public Serializable getSerializable(String key) {
        Item item = findByKey(key);
        if (item == null) {
            return null;
        }
        return (Serializable) item.data;
    }

    /**
     * Matches keys with compareTo, so key must not be null; removes the first match and returns
     * it, or returns null when absent.
     */
    public Item removeByKey(String key) {
        for (int i = 0; i < datas.size(); i++) {
            Item item = datas.get(i);
            if (item.key.compareTo(key) == 0) {
                datas.remove(i);
                return item;
            }
        }
        return null;
    }

    private Item findByKey(String key) {
        for (Item item : datas) {
            if (item.key.compareTo(key) == 0) {
                return item;
            }
        }
        return null;
    }
}
