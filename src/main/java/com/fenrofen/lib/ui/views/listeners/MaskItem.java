/*
 * One literal mask character, its String form, and its index in the formatted output.
 */
package com.fenrofen.lib.ui.views.listeners;

public class MaskItem {
	
	public char character;
	public String string;
	public int position;
	
	public MaskItem(char character, int position) {
		this.character = character;
		this.position = position;
		
		this.string = String.valueOf(character);
	}
}
