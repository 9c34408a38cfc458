/*
 * Serializable holder for a tone's detail and download URLs, attached to Tone through
 * setFullTrackInfo.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import java.io.Serializable;

public class FullTrackInfo implements Serializable {

    private String toneDetailUrl;
    private String toneDownloadUrl;

    public String getToneDetailUrl() {
        return toneDetailUrl;
    }

    public String getToneDownloadUrl() {
        return toneDownloadUrl;
    }

    public void setToneDownloadUrl(String toneDownloadUrl) {
        this.toneDownloadUrl = toneDownloadUrl;
    }

    public void setToneDetailUrl(String url) {
        toneDetailUrl = url;
    }

}
