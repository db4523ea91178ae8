/*
 * Converts Markdown text to PDF bytes in two stages. flexmark parses the Markdown with the tables
 * extension and renders it as HTML. The HTML is wrapped in a minimal page with a UTF-8 charset and
 * table styling, and the PDF converter writes the result into memory. The parser, the renderer and
 * the converter all share one options set.
 */
package de.elnolix.dc.service;

import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.pdf.converter.PdfConverterExtension;
import com.vladsch.flexmark.util.data.MutableDataSet;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Wandelt einen Markdown-Bericht in ein PDF um (Markdown → HTML → PDF mit flexmark).
 */
@ApplicationScoped
public class MarkdownExportService {

    /**
     * Registers pipe-table support in one options set, which is then used by parsing, HTML
     * rendering and the PDF export.
     */
    private final MutableDataSet options = new MutableDataSet()
            .set(Parser.EXTENSIONS, List.of(TablesExtension.create()));
    private final Parser parser = Parser.builder(options).build();
    private final HtmlRenderer renderer = HtmlRenderer.builder(options).build();

    public byte[] toPdf(String markdown) {
        String body = renderer.render(parser.parse(markdown));
        // UTF-8 ausdrücklich angeben, damit Umlaute korrekt erscheinen
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>"
                + "<style>body{font-family:sans-serif;font-size:10pt}"
                + "table{border-collapse:collapse}th,td{border:1px solid #999;padding:2px 6px}</style>"
                + "</head><body>" + body + "</body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole PDF is held in a memory buffer before it is returned, so memory use grows with
        // the size of the report.
        PdfConverterExtension.exportToPdf(out, html, "", options);
        return out.toByteArray();
    }
}
