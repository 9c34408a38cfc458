/*
 * Pairs a tone with its library DownloadData and its stored download state. clone fills this
 * object from another one, building new Tone and DownloadData objects through their copy
 * constructors, so the two holders do not share those objects. getDownloadId returns null when no
 * DownloadData has been set.
 */
package br.com.fenrofen.rbt.download;

import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

import com.fenrofen.lib.http.download.DownloadData;

public class RbtDownloadData {
    protected Tone tone;
    protected DownloadData downloadData;
    /**
     * Protected, so classes in this package, such as MyDownloadsFragment, read it without the
     * getter.
     */
    protected DaoDownload.DownloadState downloadState;

    public Tone getTone() {
        return tone;
    }

    public DaoDownload.DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * The source tone and DownloadData are passed to copy constructors, so both must be set on
     * data.
     */
    public void clone(RbtDownloadData data) {
        this.tone = new Tone(data.getTone());
        this.downloadData = new DownloadData(data.getDownloadData());
        this.downloadState = data.getDownloadState();
    }

    public void setDownloadState(DaoDownload.DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public String getDownloadId(){
        if(this.downloadData == null){
            return null;
        }
        return this.downloadData.getDownloadId();
    }

    public DownloadData getDownloadData() {
        return downloadData;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public void setDownloadData(DownloadData downloadData) {
        this.downloadData = downloadData;
    }
}
