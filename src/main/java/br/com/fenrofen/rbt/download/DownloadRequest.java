/*
 * Serializable holder for a single tone id string, read and written through a plain getter and
 * setter.
 */
package br.com.fenrofen.rbt.download;

import java.io.Serializable;

public class DownloadRequest implements Serializable {
    private String fenrofenToneId;

    public String getFenrofenToneId() {
        return fenrofenToneId;
    }

    public void setFenrofenToneId(String fenrofenToneId) {
        this.fenrofenToneId = fenrofenToneId;
    }
}
