/*
 * Shared state for playable items: play count, duration, download, identify and upload flags, a
 * third-party id, an enqueue id and a file path. It stays abstract and gives no table mapping of
 * its own, so each concrete subclass must supply the table, columns and cursor mapping. The fields
 * are protected, so subclasses may read and write them without the accessors.
 */
package com.pelratro.mmc.persistence.model;

public abstract class Media extends ListModel {

    private static final long serialVersionUID = 1L;
    
    protected int plays;
    
    protected int duration;
    
    /**
     * Set independently of duration: setDuration does not update this string.
     */
    protected String durationTime = "";
    
    protected boolean downloaded;
    
    protected boolean identified;
    
    protected boolean uploaded;
    
    /**
     * Defaults to "" rather than null, as do durationTime and path, so their getters return ""
     * until a value is set.
     */
    protected String thirdPartyId = "";
    
    protected boolean downloadable;
    
    protected boolean preview;
    
    protected long enqueueId;
    
    protected String path = "";

    public String getPath() {
        return path;
    }

    /**
     * Accepts null, which replaces the "" default.
     */
    public void setPath(String pPath) {
        this.path = pPath;
    }

    public int getPlays() {
        return plays;
    }

    public void setPlays(int plays) {
        this.plays = plays;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(String durationTime) {
        this.durationTime = durationTime;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean pPreview) {
        this.preview = pPreview;
    }
    
    public long getEnqueueId() {
        return enqueueId;
    }

    public void setEnqueueId(long pEnqueueId) {
        this.enqueueId = pEnqueueId;
    }
}
