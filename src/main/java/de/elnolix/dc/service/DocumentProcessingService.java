/*
 * Turns uploaded document bytes into text, choosing a path by MIME type: PDFs go through PDFBox
 * text extraction, images go to the injected OCR chat model, and anything else is decoded as
 * UTF-8. A PDF whose extracted text is blank is treated as a scan, so each page is rendered to PNG
 * and sent through the same OCR call. Every OCR call records its token usage with the cost tracker
 * under the caller's project id.
 */
package de.elnolix.dc.service;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.output.Response;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jboss.logging.Logger;

/**
 * Extrahiert den Text eines Dokuments (OCR-Schritt der Prüfung).
 * <ul>
 *   <li>PDF mit Textebene → Text per PDFBox</li>
 *   <li>PDF ohne Text (Scan) → jede Seite als PNG an das OCR-Modell</li>
 *   <li>Bilder (image/*) → OCR-Modell</li>
 *   <li>alles andere → Dateiinhalt als UTF-8-Text</li>
 * </ul>
 */
@ApplicationScoped
public class DocumentProcessingService {

    private static final Logger LOG = Logger.getLogger(DocumentProcessingService.class);

    /** Auflösung, mit der gescannte PDF-Seiten für die OCR gerendert werden. */
    private static final int SCAN_DPI = 150;

    private static final String OCR_INSTRUCTION = """
            Lies den gesamten Text auf diesem Bild exakt ab und gib ihn als Markdown zurück.
            Behalte Überschriften, Absätze und Tabellen bei. Übersetze nichts und
            antworte NUR mit dem abgelesenen Text, ohne Kommentar oder Präambel.""";

    @Inject @Named("ocr") ChatLanguageModel ocrModel;
    @Inject AiCostTrackerService costTracker;

    public String extractText(byte[] fileBytes, String mimeType, String filename, long projectId)
            throws IOException {
        if ("application/pdf".equalsIgnoreCase(mimeType)) {
            return extractPdf(fileBytes, filename, projectId);
        }
        // The null check is needed here because toLowerCase would throw on null, while the PDF
        // check above compares against a literal and tolerates null. A null type ends up in UTF-8
        // decoding.
        if (mimeType != null && mimeType.toLowerCase().startsWith("image/")) {
            LOG.infof("OCR für Bild '%s' (%s)", filename, mimeType);
            return ocr(Base64.getEncoder().encodeToString(fileBytes), mimeType, projectId);
        }
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(fileBytes, StandardCharsets.UTF_8);
    }

    private String extractPdf(byte[] fileBytes, String filename, long projectId) throws IOException {
        // The rendering loop stays inside the try block because it needs the document open, and
        // the document is closed even when an OCR call throws.
        try (PDDocument pdf = PDDocument.load(fileBytes)) {
            String text = new PDFTextStripper().getText(pdf);
            // Whitespace-only text counts as no text layer.
            if (!text.isBlank()) return text.trim();

            // Keine Textebene: gescanntes Dokument, Seite für Seite an das OCR-Modell
            LOG.infof("PDF '%s' enthält keinen Text – OCR für %d Seite(n)", filename, pdf.getNumberOfPages());
            PDFRenderer renderer = new PDFRenderer(pdf);
            StringBuilder sb = new StringBuilder();
            for (int page = 0; page < pdf.getNumberOfPages(); page++) {
                // At 150 DPI an A4 page (8.27 × 11.69 in) renders to about 1240 × 1754 pixels.
                BufferedImage image = renderer.renderImageWithDPI(page, SCAN_DPI, ImageType.RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                // Pages are joined by a blank line, with none before the first page.
                if (page > 0) sb.append("\n\n");
                // Each page is a separate model call and cost entry, so a 10-page scan makes 10
                // calls.
                sb.append(ocr(Base64.getEncoder().encodeToString(png.toByteArray()), "image/png", projectId));
            }
            return sb.toString();
        }
    }

    private String ocr(String base64Image, String mimeType, long projectId) {
        List<ChatMessage> messages = List.of(UserMessage.from(
                TextContent.from(OCR_INSTRUCTION),
                ImageContent.from(base64Image, mimeType)));
        Response<AiMessage> response = ocrModel.generate(messages);
        // Usage is recorded before the reply text is read.
        costTracker.track("ocr", "OCR", projectId, null, response.tokenUsage());
        return response.content().text().trim();
    }
}
