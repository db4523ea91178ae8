/*
 * Sent through updateTexts after extraction and translation, for main documents and for each
 * stored reference, with both fields passed together.
 */
package de.elnolix.dc.model;

/**
 * Request body for updateTexts: the extracted original text and its German translation.
 */
public class TextsRequest {

    /**
     * Evaluation later reads only originalText back through getTexts.
     */
    private String originalText;
    private String translatedText;

    public TextsRequest() {}

    public TextsRequest(String originalText, String translatedText) {
        this.originalText = originalText;
        this.translatedText = translatedText;
    }

    public String getOriginalText() { return originalText; }
    public void setOriginalText(String originalText) { this.originalText = originalText; }
    public String getTranslatedText() { return translatedText; }
    public void setTranslatedText(String translatedText) { this.translatedText = translatedText; }
}
