package br.com.fenrofen.rbt.dataprovider.model;

import java.io.Serializable;

/**
 * The artist of a tone. Only the name is kept.
 */
public class Singer implements Serializable {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
