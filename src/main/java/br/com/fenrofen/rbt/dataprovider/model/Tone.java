/*
 * Serializable tone record. The artist is held as a Singer object rather than as a string. The
 * flat artist-name accessors read and rebuild that object, which lets the database DAO store and
 * reload the artist as one column.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import java.io.Serializable;

public class Tone implements Serializable {
	private String id;
	private String name;
	private String previewUrl;
	private String albumImageUrl;
	private Singer singer;
	private FullTrackInfo fullTrackInfo;
    private String albumName;
    private String authorName;
    private String publisher;
    private String recordLabel;

	/**
	 * Shallow copy: the new tone shares the same Singer and FullTrackInfo objects as source, so
	 * changing them through one tone affects the other.
	 */
	public Tone(Tone source) {
		this.id = source.getId();
		this.name = source.getName();
		this.previewUrl = source.getPreviewUrl();
		this.albumImageUrl = source.getAlbumImageUrl();
		this.singer = source.getSinger();
        this.setFullTrackInfo(source.getFullTrackInfo());
        this.albumName = source.getAlbumName();
        this.authorName = source.getAuthorName();
        this.publisher = source.getPublisher();
        this.recordLabel = source.getRecordLabel();
	}

	public Tone() {
	}

    public void setSinger(Singer singer)
    {
        this.singer = singer;
    }

    /**
     * Replaces any existing Singer with a new one that holds only this name, so other data on the
     * old singer is lost.
     */
    public void setArtistName(String artistName)
    {
        singer = new Singer();
        singer.setName(artistName);
    }

    public Singer getSinger()
    {
        return singer;
    }
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String parameterId) {
		this.id = parameterId;
	}

	public void setPreviewUrl(String parameterPreviewUrl) {
		this.previewUrl = parameterPreviewUrl;
	}

	public void setAlbumImageUrl(String parameterAlbumImageUrl) {
		this.albumImageUrl = parameterAlbumImageUrl;
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String parameterName) {
		this.name = parameterName;
	}
	
	/**
	 * Returns null when no singer has been set.
	 */
	public String getArtistName() {
		if(this.singer == null)
		{
			return null;
		}
		return this.singer.getName();
	}

	public String getAlbumImageUrl() {
		return this.albumImageUrl;
	}

	public String getPreviewUrl() {
		return this.previewUrl;
	}
	
	public FullTrackInfo getFullTrackInfo() {
		return fullTrackInfo;
	}
	public void setFullTrackInfo(FullTrackInfo fullTrackInfo) {
		this.fullTrackInfo = fullTrackInfo;
	}

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getRecordLabel() {
        return recordLabel;
    }

    public void setRecordLabel(String recordLabel) {
        this.recordLabel = recordLabel;
    }
}
