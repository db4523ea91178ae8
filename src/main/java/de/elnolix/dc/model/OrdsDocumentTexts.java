package de.elnolix.dc.model;

/**
 * The stored texts of a document as returned by getTexts.
 */
public class OrdsDocumentTexts {

    private String originalText;
    private String translatedText;

    public OrdsDocumentTexts() {}

    public String getOriginalText() { return originalText; }
    public void setOriginalText(String originalText) { this.originalText = originalText; }
    public String getTranslatedText() { return translatedText; }
    public void setTranslatedText(String translatedText) { this.translatedText = translatedText; }
}
