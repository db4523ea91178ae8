/*
 * Builds the Markdown audit report that the export service turns into PDFs. Both entry points
 * write the same project heading and pass each document to appendDocument. appendDocument writes a
 * summary table of result counts, then one section per result, and adds a category heading
 * whenever the category changes. The project-wide build looks up each document's questions from
 * its catalog itself and skips reference documents. buildForDocument instead expects the caller to
 * pass a ready question lookup.
 */
package de.elnolix.dc.service;

import de.elnolix.dc.model.OrdsDocument;
import de.elnolix.dc.model.OrdsProject;
import de.elnolix.dc.model.OrdsQuestion;
import de.elnolix.dc.model.ResultRequest;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Erstellt den Markdown-Prüfbericht eines Projekts und je Dokument.
 * Je Dokument: Dateiname, Anzahl OK/UNKLAR/NOK, Abweichungen und Hinweise, danach jedes
 * Ergebnis in Katalog-Reihenfolge mit Kategorie, Frage, Ergebnis, Score, Antwort und Kommentar.
 */
@ApplicationScoped
public class MarkdownReportBuilder {

    /** Gesamtbericht; Referenz-Dokumente erhalten keinen eigenen Abschnitt. */
    public String build(OrdsProject project, List<OrdsDocument> documents,
                        Map<Long, List<OrdsQuestion>> questionsByCatalog,
                        Map<Long, List<ResultRequest>> resultsByDoc) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Prüfbericht: ").append(project.getName()).append("\n\n");
        for (OrdsDocument doc : documents) {
            if (doc.isReference()) continue;
            // Questions are keyed by id. When two questions share an id the later one wins, so
            // toMap does not throw. A document whose catalog is missing from the map gets an empty
            // lookup, and every one of its results then falls back to the "Frage <id>" heading.
            Map<Long, OrdsQuestion> questionById = questionsByCatalog
                    .getOrDefault(doc.getCatalogId(), Collections.emptyList()).stream()
                    .collect(Collectors.toMap(OrdsQuestion::getQuestionId, Function.identity(), (a, b) -> b));
            // A document with no stored results still gets a section, with zero counts and no
            // entries.
            appendDocument(sb, doc, questionById,
                    resultsByDoc.getOrDefault(doc.getId(), Collections.emptyList()));
        }
        return sb.toString();
    }

    /** Bericht für ein einzelnes Dokument (Grundlage seines PDFs). */
    public String buildForDocument(OrdsProject project, OrdsDocument doc,
                                   Map<Long, OrdsQuestion> questionById, List<ResultRequest> results) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Prüfbericht: ").append(project.getName()).append("\n\n");
        appendDocument(sb, doc, questionById, results);
        return sb.toString();
    }

    /** Die Ergebnisse liegen in der Reihenfolge vor, in der sie gespeichert wurden (Katalog-Reihenfolge). */
    private void appendDocument(StringBuilder sb, OrdsDocument doc,
                                Map<Long, OrdsQuestion> questionById, List<ResultRequest> results) {
        sb.append("## Dokument: ").append(doc.getFilename()).append("\n\n");
        sb.append("| OK | UNKLAR | NOK | Abweichungen | Hinweise |\n");
        // Right-aligns the numeric count columns.
        sb.append("|---:|---:|---:|---:|---:|\n");
        // Each count is computed on its own. Deviation and warning are counted only where the flag
        // equals 1, so a null flag counts as neither. A result type other than OK, UNKLAR or NOK
        // shows up in none of the first three columns.
        sb.append("| ").append(countType(results, "OK"))
          .append(" | ").append(countType(results, "UNKLAR"))
          .append(" | ").append(countType(results, "NOK"))
          .append(" | ").append(results.stream().filter(r -> Objects.equals(r.getDeviation(), 1)).count())
          .append(" | ").append(results.stream().filter(r -> Objects.equals(r.getWarning(), 1)).count())
          .append(" |\n\n");

        // Holds the last category written. A heading is added only when the category changes, so
        // results must arrive grouped by category for each heading to appear once. For example,
        // the categories A, B, A produce three headings.
        String category = null;
        for (ResultRequest r : results) {
            OrdsQuestion q = questionById.get(r.getQuestionId());
            // A result without a matching question neither opens nor closes a category, so it
            // stays under the previous heading.
            String questionCategory = q != null ? q.getCategoryName() : null;
            if (questionCategory != null && !questionCategory.equals(category)) {
                category = questionCategory;
                sb.append("### Kategorie: ").append(category).append("\n\n");
            }
            // When the question is unknown, the heading falls back to its id, for example "Frage
            // 42".
            sb.append("#### ").append(q != null ? q.getQuestionText() : "Frage " + r.getQuestionId()).append("\n\n");
            sb.append("- **Ergebnis:** ").append(r.getResultType())
              .append(" (Score: ").append(r.getScore()).append(")");
            if (Objects.equals(r.getDeviation(), 1)) sb.append(" – **Abweichung**");
            if (Objects.equals(r.getWarning(), 1)) sb.append(" – **Hinweis**");
            sb.append("\n");
            // A null answer is written as the text "null", because that is how StringBuilder
            // appends a null string.
            sb.append("- **Antwort:** ").append(r.getAnswer()).append("\n");
            // A null or blank comment leaves out the whole bullet.
            if (r.getTheComment() != null && !r.getTheComment().isBlank()) {
                sb.append("- **Kommentar:** ").append(r.getTheComment()).append("\n");
            }
            sb.append("\n");
        }
    }

    /**
     * The match is exact and case-sensitive. The type string is the receiver of equals, so a null
     * result type is never counted and does not throw.
     */
    private long countType(List<ResultRequest> results, String type) {
        return results.stream().filter(r -> type.equals(r.getResultType())).count();
    }
}
