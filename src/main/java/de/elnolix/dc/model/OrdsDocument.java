package de.elnolix.dc.model;

import java.time.LocalDateTime;

/**
 * JSON body of a document entry. The no-argument constructor and the setters let the JSON mapper
 * fill it. Every field is a boxed type, so a value absent from the ORDS payload stays null instead of
 * becoming 0 or false.
 */
public class OrdsDocument {

    private Long id;
    private String filename;
    private String mimeType;
    private Long documentTypeId;
    private Long catalogId;
    /**
     * LocalDateTime holds no zone or offset, so timestamps are kept exactly as the payload gives
     * them.
     */
    private LocalDateTime uploadedAt;
    private String status;
    private Integer progress;
    /**
     * Flags are kept as Integer rather than boolean; isReference() shows that 1 is read as set.
     * They may be null. Unboxing a null into an int throws NullPointerException.
     */
    private Integer hasOriginalText;
    private Integer hasTranslatedText;
    private Long parentDocumentId;
    private Integer isReference;
    private String sourceUrl;
    private Integer rowVersion;
    private LocalDateTime created;
    private LocalDateTime updated;

    public OrdsDocument() {}

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public Long getDocumentTypeId() { return documentTypeId; }
    public void setDocumentTypeId(Long documentTypeId) { this.documentTypeId = documentTypeId; }
    public Long getCatalogId() { return catalogId; }
    public void setCatalogId(Long catalogId) { this.catalogId = catalogId; }
    public LocalDateTime getUploadedAt() { return uploadedAt; }
    public void setUploadedAt(LocalDateTime uploadedAt) { this.uploadedAt = uploadedAt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Integer getProgress() { return progress; }
    public void setProgress(Integer progress) { this.progress = progress; }
    public Integer getHasOriginalText() { return hasOriginalText; }
    public void setHasOriginalText(Integer hasOriginalText) { this.hasOriginalText = hasOriginalText; }
    public Integer getHasTranslatedText() { return hasTranslatedText; }
    public void setHasTranslatedText(Integer hasTranslatedText) { this.hasTranslatedText = hasTranslatedText; }
    public Long getParentDocumentId() { return parentDocumentId; }
    public void setParentDocumentId(Long parentDocumentId) { this.parentDocumentId = parentDocumentId; }
    /**
     * Raw flag value; use isReference() for the boolean reading.
     */
    public Integer getIsReference() { return isReference; }
    public void setIsReference(Integer isReference) { this.isReference = isReference; }
    /**
     * Only exactly 1 counts; null, 0 or any other number yields false, and a missing flag never
     * throws here.
     */
    public boolean isReference() { return Integer.valueOf(1).equals(isReference); }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public Integer getRowVersion() { return rowVersion; }
    public void setRowVersion(Integer rowVersion) { this.rowVersion = rowVersion; }
    public LocalDateTime getCreated() { return created; }
    public void setCreated(LocalDateTime created) { this.created = created; }
    public LocalDateTime getUpdated() { return updated; }
    public void setUpdated(LocalDateTime updated) { this.updated = updated; }
}
