package br.com.fenrofen.rbt.dataprovider.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of callers that a GROUP tone box applies to.
 */
public class CallerGroup implements Serializable {
	private String id;
	private String name;
	private ArrayList<Caller> callers;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Caller> getCallers() {
		return callers;
	}

	public void setCallers(ArrayList<Caller> callers) {
		this.callers = callers;
	}
}
