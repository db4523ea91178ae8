/*
 * Checks how the processing service turns uploaded bytes into text. PDFs that carry a text layer
 * are read directly, while images and PDFs without readable text are sent to the OCR chat model.
 * That model's bean is mocked, so its calls can be counted and their messages inspected. A helper
 * builds small PDFs in memory with PDFBox for these cases.
 */
package de.elnolix.dc;

import de.elnolix.dc.service.DocumentProcessingService;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;

import io.quarkus.test.InjectMock;
import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@QuarkusTest
class DocumentProcessingServiceTest {

    @InjectMock @Named("ocr") ChatLanguageModel ocrModel;
    @Inject DocumentProcessingService processing;

    /**
     * Builds a one-page PDF with the given text drawn at (50, 700) in 12-point Helvetica and
     * returns the saved bytes. The content stream is closed before save, and try-with-resources
     * closes the document after the bytes are taken.
     */
    private static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void pdfTextIsReadWithoutTheOcrModel() throws Exception {
        assertEquals("Haftung nach HGB", processing.extractText(pdf("Haftung nach HGB"), "application/pdf", "v.pdf", 1));
        // never() shows the text came from the PDF's text layer, not from OCR.
        verify(ocrModel, never()).generate(anyList());
    }

    @Test
    void imagesAndScannedPdfsGoToTheOcrModel() throws Exception {
        // Both calls below get the same stubbed reply, so only the captured messages tell them
        // apart.
        when(ocrModel.generate(anyList())).thenReturn(TestData.reply("Gelesener Text"));

        assertEquals("Gelesener Text", processing.extractText(new byte[] {1, 2, 3}, "image/jpeg", "scan.jpg", 1));
        // A PDF holding only a space has no text to read, so the service is expected to fall back
        // to OCR for it.
        assertEquals("Gelesener Text", processing.extractText(pdf(" "), "application/pdf", "scan.pdf", 1));

        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<ChatMessage>> calls = ArgumentCaptor.forClass(List.class);
        verify(ocrModel, times(2)).generate(calls.capture());
        ImageContent image = (ImageContent) ((UserMessage) calls.getAllValues().get(0).get(0)).contents().get(1);
        // The raw bytes 1, 2, 3 are passed on as base64: 00000001 00000010 00000011 splits into
        // the 6-bit groups 0, 16, 8, 3, which encode as A, Q, I, D.
        assertEquals("AQID", image.image().base64Data());
        ImageContent page = (ImageContent) ((UserMessage) calls.getAllValues().get(1).get(0)).contents().get(1);
        // The blank PDF reaches the model as a page image with MIME type image/png, not as the PDF
        // bytes.
        assertEquals("image/png", page.image().mimeType());
    }
}
