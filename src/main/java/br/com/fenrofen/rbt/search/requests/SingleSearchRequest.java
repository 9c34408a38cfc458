/*
 * Serializable search request carrying a free-text term plus start and end record numbers. The
 * bounds are boxed and stay null until set. The fixed serialVersionUID keeps serialized forms
 * compatible across class changes.
 */
package br.com.fenrofen.rbt.search.requests;

import java.io.Serializable;

public class SingleSearchRequest implements Serializable {

	private static final long serialVersionUID = -3051879878008712921L;
	private String term;
    private Integer startRecordNum, endRecordNum;

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public Integer getStartRecordNum() {
        return startRecordNum;
    }

    public void setStartRecordNum(Integer startRecordNum) {
        this.startRecordNum = startRecordNum;
    }

    public Integer getEndRecordNum() {
        return endRecordNum;
    }

    public void setEndRecordNum(Integer endRecordNum) {
        this.endRecordNum = endRecordNum;
    }
}
