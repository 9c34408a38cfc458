/*
 * Serializable tone search request filled by the results fragment: a Tone whose name carries the
 * query, plus start and end record numbers for the requested page. Numbers left unset stay null.
 */
package br.com.fenrofen.rbt.search.requests;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.io.Serializable;

public class SearchToneRequest implements Serializable {

    private Tone tone;

    private Integer startRecordNum;

    private Integer endRecordNum;

    public Tone getTone() {
        return tone;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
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
