/*
 * Body sent by insertReference for each fetched reference. A 201 reply carries the new document
 * id, and that id then receives the reference's texts through updateTexts.
 */
package de.elnolix.dc.model;

/**
 * Request body for insertReference: a downloaded reference document; content is the file in
 * Base64.
 */
public class ReferenceCreateRequest {

    /**
     * The URL the reference was fetched from. The same URL also tags the reference text that is
     * appended to its parent document for evaluation.
     */
    private String sourceUrl;
    private String filename;
    private String mimeType;
    private String content;

    public ReferenceCreateRequest() {}

    public ReferenceCreateRequest(String sourceUrl, String filename, String mimeType, String content) {
        this.sourceUrl = sourceUrl;
        this.filename = filename;
        this.mimeType = mimeType;
        this.content = content;
    }

    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
