/*
 * Body of the final completeProject call. A project with no documents sends an empty string and an
 * empty list.
 */
package de.elnolix.dc.model;

import java.util.List;

/**
 * Request body for completeProject: the project's Markdown report and one PDF per document.
 */
public class CompleteProjectRequest {

    private String reportMarkdown;
    /**
     * Documents with no saved results, or whose PDF build failed, get no entry, so this list may
     * be shorter than the document list.
     */
    private List<DocumentPdfEntry> documentPdfs;

    public CompleteProjectRequest() {}

    public CompleteProjectRequest(String reportMarkdown, List<DocumentPdfEntry> documentPdfs) {
        this.reportMarkdown = reportMarkdown;
        this.documentPdfs = documentPdfs;
    }

    public String getReportMarkdown() { return reportMarkdown; }
    public void setReportMarkdown(String reportMarkdown) { this.reportMarkdown = reportMarkdown; }
    public List<DocumentPdfEntry> getDocumentPdfs() { return documentPdfs; }
    public void setDocumentPdfs(List<DocumentPdfEntry> documentPdfs) { this.documentPdfs = documentPdfs; }
}
