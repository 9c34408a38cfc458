package br.com.fenrofen.rbt.main.catalog;

import java.io.Serializable;

/**
 * A tone catalog. The id is the path segment of the catalog detail request.
 */
public class Catalog implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
