/*
 * Serializable request body for a singer search: the singer to match, plus start and end record
 * numbers bounding the page. The fields are boxed Integers, so any bound left unset stays null.
 */
package br.com.fenrofen.rbt.search.requests;

import br.com.fenrofen.rbt.dataprovider.model.Singer;

import java.io.Serializable;

public class SearchSingerRequest implements Serializable {

    private Singer singer;

    private Integer startRecordNum;

    private Integer endRecordNum;

    public Singer getSinger() {
        return singer;
    }

    public void setSinger(Singer singer) {
        this.singer = singer;
    }

    public Integer getStartRecordNum() {
        return startRecordNum;
    }

    public Integer getEndRecordNum() {
        return endRecordNum;
    }

    public void setEndRecordNum(Integer endRecordNum) {
        this.endRecordNum = endRecordNum;
    }

    public void setStartRecordNum(Integer startRecordNum) {
        this.startRecordNum = startRecordNum;
    }
}
