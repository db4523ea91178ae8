package de.elnolix.dc.model;

import java.time.LocalDateTime;

/**
 * JSON body of a document entry. The no-argument constructor and the setters let the JSON mapper
 * fill it. Every field is a wrapper type, so anything missing from the payload stays null.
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
    /**
     * These flags are Integer, not Boolean, and may be null. Unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer hasOriginalText;
    private Integer hasTranslatedText;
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

    public Integer getHasOriginalText() { return hasOriginalText; }
    public void setHasOriginalText(Integer hasOriginalText) { this.hasOriginalText = hasOriginalText; }

    public Integer getHasTranslatedText() { return hasTranslatedText; }
    public void setHasTranslatedText(Integer hasTranslatedText) { this.hasTranslatedText = hasTranslatedText; }

    public Integer getRowVersion() { return rowVersion; }
    public void setRowVersion(Integer rowVersion) { this.rowVersion = rowVersion; }

    public LocalDateTime getCreated() { return created; }
    public void setCreated(LocalDateTime created) { this.created = created; }

    public LocalDateTime getUpdated() { return updated; }
    public void setUpdated(LocalDateTime updated) { this.updated = updated; }
}
