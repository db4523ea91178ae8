package de.elnolix.dc.model;

/**
 * One document's PDF report inside a CompleteProjectRequest; content is the PDF in Base64.
 */
public class DocumentPdfEntry {

    private String filename;
    private String content;

    public DocumentPdfEntry() {}

    public DocumentPdfEntry(String filename, String content) {
        this.filename = filename;
        this.content = content;
    }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
