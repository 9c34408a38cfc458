package br.com.fenrofen.rbt.dataprovider.model;

/**
 * Request body of a tone suggestion: the text the user typed and what it names.
 */
public class Suggestion {

	public enum ToneType
	{
		TONE,
		NOMBRETONE
	}

	private String term;
	private ToneType type;

	public void setTerm(String term) {
		this.term = term;
	}

	public void setType(ToneType type) {
		this.type = type;
	}
}
