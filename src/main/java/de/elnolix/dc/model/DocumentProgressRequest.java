package de.elnolix.dc.model;

/**
 * Request body for updateDocumentProgress. Either field may be null when only the other changes.
 */
public class DocumentProgressRequest {

    private Integer progress;
    private String status;

    public DocumentProgressRequest() {}

    public DocumentProgressRequest(Integer progress, String status) {
        this.progress = progress;
        this.status = status;
    }

    public Integer getProgress() { return progress; }
    public void setProgress(Integer progress) { this.progress = progress; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
