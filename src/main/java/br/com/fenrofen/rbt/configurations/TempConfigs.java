/*
 * Empty class: a no-op constructor and one self-typed field.
 */
package br.com.fenrofen.rbt.configurations;

public class TempConfigs {

	private TempConfigs tempConfigs;
	
	public TempConfigs() {

	}

}
