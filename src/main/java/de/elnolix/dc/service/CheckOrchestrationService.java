/*
 * Runs one check of a project against ORDS from start to finish: it gates on the project status,
 * starts the project, loads the documents and the sorted questions of each catalog they use, then
 * makes two passes over the non-reference documents. The first pass gets each document's text,
 * either stored or downloaded, extracted and translated, and fetches reference documents linked in
 * it; the second evaluates the catalog questions in batches against the document text joined with
 * its reference texts and stores each result. The maps originalTexts, referenceTextsByDoc and
 * resultsByDoc carry data between the passes and into the Markdown report and per-document PDFs
 * sent with completeProject. Project progress is reported as steps done out of a precomputed total
 * with an ETA, and document progress as a percentage.
 */
package de.elnolix.dc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.CompleteProjectRequest;
import de.elnolix.dc.model.DocumentPdfEntry;
import de.elnolix.dc.model.DocumentProgressRequest;
import de.elnolix.dc.model.EvaluationResult;
import de.elnolix.dc.model.OrdsDocument;
import de.elnolix.dc.model.OrdsDocumentTexts;
import de.elnolix.dc.model.OrdsProject;
import de.elnolix.dc.model.OrdsQuestion;
import de.elnolix.dc.model.ProgressRequest;
import de.elnolix.dc.model.ReferenceCreateRequest;
import de.elnolix.dc.model.ResultRequest;
import de.elnolix.dc.model.TextsRequest;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jboss.logging.Logger;

/**
 * Hauptorchestrator für die Prüfdurchführung.
 * <p>
 * Ablauf:
 * <ol>
 *   <li>Projekt starten (IN_PROGRESS)</li>
 *   <li>Alle Dokumente und Fragen laden</li>
 *   <li>Für jedes Dokument: Original-Text per Konvertierungsservice holen,
 *       dann übersetzen</li>
 *   <li>Für jedes Dokument: alle Prüffragen auswerten</li>
 *   <li>Ergebnisse an ORDS senden</li>
 *   <li>Projekt abschließen (COMPLETED)</li>
 * </ol>
 */
@ApplicationScoped
public class CheckOrchestrationService {

    private static final Logger LOG = Logger.getLogger(CheckOrchestrationService.class);
    /**
     * No zone or offset in the pattern: calcEta formats the ETA as local wall-clock time of the
     * server's default zone, to the second.
     */
    private static final DateTimeFormatter ISO_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @RestClient
    OrdsClient ordsClient;
    @Inject DocumentProcessingService documentProcessingService;
    @Inject EvaluationService         evaluationService;
    @Inject MarkdownReportBuilder     markdownReportBuilder;
    @Inject MarkdownExportService     markdownExportService;
    @Inject ReferenceDownloadService  referenceDownloadService;
    /**
     * Used by extractId to read the id of an inserted reference document.
     */
    @Inject ObjectMapper              objectMapper;

    /** Maximale Anzahl von Referenz-Dokumenten pro übergeordnetem Dokument. */
    @ConfigProperty(name = "dc.references.max-per-document", defaultValue = "5")
    int maxReferencesPerDocument;

    /**
     * Never throws: the outer catch logs any failure that no inner try handles, and such a failure
     * ends the run without completeProject being called. Most per-document, per-reference and
     * per-question failures are caught locally so the remaining work goes on.
     */
    public void process(long projectId) {
        LOG.infof("=== Starte Verarbeitung Projekt %d ===", projectId);

        try {
            // 1. Projekt laden
            OrdsProject project = ordsClient.getProject(projectId);
            LOG.infof("Projekt: '%s', Status: %s", project.getName(), project.getStatus());

            // 2. Wenn bereits gestartet oder abgeschlossen → Abbruch
            String status = project.getStatus();
            // Any other status, including null, passes; this makes a repeated call for a running
            // or finished project do nothing.
            if ("IN_PROGRESS".equals(status) || "COMPLETED".equals(status)) {
                LOG.warnf("Projekt %d ist bereits %s – Abbruch", projectId, status);
                return;
            }
            // 3. Projekt starten
            Response startResp = ordsClient.startProject(projectId);
            if (startResp.getStatus() == 409) {
                LOG.warnf("Projekt %d konnte nicht gestartet werden (409) – Abbruch", projectId);
                return;
            }
            // Taken after the start call; pushProgress and calcEta measure the average time per
            // step from here.
            Instant startedAt = Instant.now();

            // 4. Dokumente laden
            List<OrdsDocument> documents = ordsClient.getDocuments(projectId).getItems();
            LOG.infof("Projekt %d: %d Dokument(e)", projectId, documents.size());

            // With no documents there is nothing to process or report, so the project is completed
            // at once with an empty report and no PDFs.
            if (documents.isEmpty()) {
                LOG.warnf("Projekt %d hat keine Dokumente – markiere als abgeschlossen", projectId);
                ordsClient.completeProject(projectId, new CompleteProjectRequest("", Collections.emptyList()));
                return;
            }

            // 4. Fragen je Katalog vorab laden (Cache via Map)
            Map<Long, List<OrdsQuestion>> questionsByCatalog = new HashMap<>();
            // This loop does not skip reference documents, so their catalogs are loaded too; each
            // distinct catalog id costs one getQuestions call, and documents without a catalog
            // load none.
            for (OrdsDocument doc : documents) {
                Long catId = doc.getCatalogId();
                if (catId != null && !questionsByCatalog.containsKey(catId)) {
                    // Sorts by category order, then by order within the category; a null order
                    // counts as Integer.MAX_VALUE and goes last. For example, category orders 2,
                    // null, 1 come out as 1, 2, null, and ties keep the ORDS order because the
                    // stream sort is stable.
                    List<OrdsQuestion> qs = ordsClient.getQuestions(catId)
                            .getItems()
                            .stream()
                            .sorted(Comparator
                                    .comparingInt((OrdsQuestion q) ->
                                            q.getCategoryOrderNr() != null ? q.getCategoryOrderNr() : Integer.MAX_VALUE)
                                    .thenComparingInt(q ->
                                            q.getOrderNr() != null ? q.getOrderNr() : Integer.MAX_VALUE))
                            .collect(Collectors.toList());
                    questionsByCatalog.put(catId, qs);
                    LOG.infof("Katalog %d: %d Frage(n) geladen", catId, qs.size());
                }
            }

            // 5. Schritte berechnen: Je Dokument (OCR) + je Frage (Auswertung)
            int totalSteps = 0;
            for (OrdsDocument doc : documents) {
                // Reference documents are skipped by both loops below, so they count no steps.
                if (doc.isReference()) continue;
                Long catId = doc.getCatalogId();
                int qCount = (catId != null && questionsByCatalog.containsKey(catId))
                        ? questionsByCatalog.get(catId).size() : 0;
                // One step for getting the text plus one per question. Example: a document whose
                // catalog has 10 questions and one without a catalog give (1 + 10) + (1 + 0) = 12
                // steps.
                totalSteps += 1 + qCount;
            }
            int stepsDone = 0;

            // 6. Alte Ergebnisse und Referenzen löschen
            Response delResp = ordsClient.deleteResults(projectId);
            // Not wrapped like the reference deletion below, so a failure here ends the whole run
            // through the outer catch.
            LOG.debugf("Alte Ergebnisse gelöscht: HTTP %d", delResp.getStatus());
            try {
                Response delRefResp = ordsClient.deleteReferences(projectId);
                LOG.debugf("Alte Referenzen gelöscht: HTTP %d", delRefResp.getStatus());
            } catch (Exception e) {
                LOG.debugf("Referenzen löschen fehlgeschlagen: %s", e.getMessage());
            }

            // 7. Pro Dokument: OCR/Text + Referenzen, dann Fragen auswerten
            // originalTexts merkt sich den Dokument-Text je Dokument-ID für die Auswertungsphase.
            // referenceTextsByDoc sammelt alle Referenz-Texte für ihr übergeordnetes Dokument.
            Map<Long, String>              originalTexts       = new HashMap<>();
            // Holds the ResultRequest of every result saveResult returned, per document id; it
            // feeds both the overall report and the per-document PDFs.
            Map<Long, List<ResultRequest>> resultsByDoc        = new HashMap<>();
            Map<Long, List<String>>        referenceTextsByDoc = new HashMap<>();

            for (OrdsDocument doc : documents) {
                if (doc.isReference()) continue; // Referenzen werden nicht eigenständig ausgewertet
                // Sent before any work with stepsDone unchanged, so ORDS shows phase OCR and the
                // current document while it is processed.
                pushProgress(projectId, stepsDone, totalSteps, "OCR", doc.getId(), null, startedAt);
                pushDocumentProgress(doc.getId(), 0, "IN_PROGRESS");
                // Both start empty so any failure below leaves "" behind, which later skips
                // evaluation and reference lookup for this document.
                String originalText = "";
                String translatedText = "";
                // Only the value 1 counts as stored text; null or any other value takes the
                // download path. The translated text is not loaded here because evaluation uses
                // only the original text.
                if( Integer.valueOf(1).equals(doc.getHasOriginalText())) {
                    // 8. Prüfen, ob Originaltext bereits vorliegt
                    LOG.infof("Dokument %d: Text bereits vorhanden – überspringe OCR/Übersetzung",
                            doc.getId());
                    try {
                        OrdsDocumentTexts texts = ordsClient.getTexts(doc.getId());
                        originalText = texts.getOriginalText() != null ? texts.getOriginalText() : "";
                        pushDocumentProgress(doc.getId(), 50, null);
                    } catch (Exception e) {
                        LOG.warnf("Text-Laden für Dokument %d fehlgeschlagen: %s",
                                doc.getId(), e.getMessage());
                        // The text stays empty, so this document gets no evaluation later.
                        pushDocumentProgress(doc.getId(), null, "ERROR");
                    }
                } else {
                    //OCR und Übersetzung erforderlich
                    LOG.infof("Verarbeite Dokument %d: %s", doc.getId(), doc.getFilename());
                    try {
                        // a) Datei herunterladen
                        Response fileResp = ordsClient.downloadFile(doc.getId());
                        // A non-200 reply marks the document ERROR without an exception, leaving
                        // the text empty.
                        if (fileResp.getStatus() != 200) {
                            LOG.warnf("Download Dokument %d fehlgeschlagen (HTTP %d)",
                                    doc.getId(), fileResp.getStatus());
                            pushDocumentProgress(doc.getId(), null, "ERROR");
                        } else {
                            byte[] fileBytes = fileResp.readEntity(byte[].class);

                            // b) Text extrahieren
                            originalText = documentProcessingService.extractText(
                                    fileBytes, doc.getMimeType(), doc.getFilename(), projectId);
                            LOG.debugf("Dokument %d: %d Zeichen extrahiert",
                                    (long) doc.getId(), originalText.length());
                            // Document progress runs 25 after extraction, 50 after translation, 50
                            // to 99 while questions are evaluated and 100 at the end.
                            pushDocumentProgress(doc.getId(), 25, null);

                            // c) Übersetzen
                            translatedText = evaluationService.translate(originalText, projectId);
                            LOG.debugf("Dokument %d: Übersetzung fertig (%d Zeichen)",
                                    (long) doc.getId(), translatedText.length());
                            pushDocumentProgress(doc.getId(), 50, null);

                            // d) Texte in ORDS speichern
                            ordsClient.updateTexts(doc.getId(),
                                    new TextsRequest(originalText, translatedText));
                        }
                    } catch (Exception e) {
                        // Catches failures of download, extraction, translation and storing alike.
                        // If translation or storing failed, originalText already holds the
                        // extracted text, so the document is still evaluated below and can end
                        // COMPLETED after this ERROR.
                        LOG.errorf(e, "Fehler bei Dokumentenverarbeitung %d", doc.getId());
                        pushDocumentProgress(doc.getId(), null, "ERROR");
                    }
                }
                // Every non-reference document gets an entry, possibly the empty string.
                originalTexts.put(doc.getId(), originalText);

                // 9. Referenzen erkennen, herunterladen und speichern
                if (!originalText.isBlank() && referenceDownloadService.isEnabled()) {
                    // A failed reference lookup never affects the main document; its own text is
                    // still evaluated.
                    try {
                        processReferences(doc, originalText, projectId, referenceTextsByDoc);
                    } catch (Exception e) {
                        LOG.warnf("Referenz-Verarbeitung für Dokument %d fehlgeschlagen: %s",
                                doc.getId(), e.getMessage());
                    }
                }
                // Counts one step per document whether or not its text was obtained, matching the
                // 1 added per document in totalSteps.
                stepsDone++;
                pushProgress(projectId, stepsDone, totalSteps, "OCR", doc.getId(), null, startedAt);
            }

            // --- Auswertung aller Dokumente (nach vollständiger OCR-Phase) ---
            for (OrdsDocument doc : documents) {
                // This pass starts only after the first pass has finished for all documents, so
                // the project's OCR phase ends before its QUESTIONS phase begins.
                if (doc.isReference()) continue;

                // Kombinierten Text für die Auswertung zusammenbauen:
                // Haupt-Dokumenten-Text + extrahierte Texte aller zugehörigen Referenz-Dokumente
                String combinedText = buildCombinedText(
                        originalTexts.getOrDefault(doc.getId(), ""),
                        referenceTextsByDoc.get(doc.getId()));

                Long catId = doc.getCatalogId();
                if (catId != null && questionsByCatalog.containsKey(catId)) {
                    List<OrdsQuestion> questions = questionsByCatalog.get(catId);

                    // The combined text is blank only if the document's own text is blank, because
                    // references are only looked up for non-blank text.
                    if (combinedText.isBlank()) {
                        LOG.warnf("Kein Text für Dokument %d – überspringe Auswertung",
                                doc.getId());
                        // Skipped questions still count as done, so stepsDone still adds up to
                        // totalSteps; the document's status is left as it was, for example ERROR.
                        stepsDone += questions.size();
                        pushProgress(projectId, stepsDone, totalSteps,
                                "QUESTIONS", doc.getId(), null, startedAt);
                        continue;
                    }

                    final int MAX_BATCH_SIZE = 4;
                    // Example: 10 questions give batches of 4, 4 and 2 questions.
                    List<List<OrdsQuestion>> batches = partition(questions, MAX_BATCH_SIZE);
                    int batchesDone = 0;
                    for (List<OrdsQuestion> batch : batches) {
                        // Never fails on an empty batch, because partition creates only non-empty
                        // sublists; a catalog with zero questions yields no batches and the
                        // document goes straight to COMPLETED.
                        OrdsQuestion first = batch.get(0);
                        pushProgress(projectId, stepsDone, totalSteps, "QUESTIONS",
                                doc.getId(), first.getQuestionId(), startedAt);

                        Map<Long, EvaluationResult> batchResults;
                        try {
                            LOG.debugf("Batch-Auswertung: Dok %d, %d Fragen ab ID %d",
                                    (long) doc.getId(), batch.size(), first.getQuestionId());
                            batchResults = evaluationService.evaluateBatch(batch, combinedText, projectId);
                        } catch (Exception e) {
                            LOG.warnf("Batch fehlgeschlagen (Dok %d, Frage %d+) – falle auf Einzelaufrufe zurück: %s",
                                    doc.getId(), first.getQuestionId(), e.getMessage());
                            // If single calls fail too, the affected questions are simply absent
                            // from the map.
                            batchResults = evaluateIndividually(batch, combinedText, projectId);
                        }

                        for (OrdsQuestion q : batch) {
                            EvaluationResult result = batchResults.get(q.getQuestionId());
                            // A question with no result, missing from the batch reply or failed
                            // singly, gets no stored result and no report entry.
                            if (result == null) continue;
                            ResultRequest rr = saveResult(projectId, doc.getId(), q, result);
                            if (rr != null) {
                                resultsByDoc.computeIfAbsent(doc.getId(), k -> new ArrayList<>()).add(rr);
                            }
                        }

                        stepsDone += batch.size();
                        batchesDone += batch.size();
                        // Long arithmetic, capped at 49 so 100 is only reached by the explicit
                        // update below. With 10 questions: after 4, 4 * 50 / 10 = 20, so 70; after
                        // 8, 90; after 10, 50 is capped to 49, so 99.
                        int docProgress = 50 + (int) Math.min(batchesDone * 50L / questions.size(), 49L);
                        pushDocumentProgress(doc.getId(), docProgress, null);
                        pushProgress(projectId, stepsDone, totalSteps, "QUESTIONS",
                                doc.getId(), batch.get(batch.size() - 1).getQuestionId(), startedAt);
                    }
                    // Set even when some questions produced no result.
                    pushDocumentProgress(doc.getId(), 100, "COMPLETED");
                } else {
                    LOG.warnf("Dokument %d hat keinen Katalog – überspringe Auswertung", doc.getId());
                    // Nothing to evaluate: a document with text is done; one without stays as it is
                    // (ERROR after a failure).
                    if (!combinedText.isBlank()) pushDocumentProgress(doc.getId(), 100, "COMPLETED");
                }
            }

            // 10. Markdown-Gesamtbericht generieren
            String reportMarkdown = "";
            // A failing report build does not stop completion; an empty Markdown body is sent
            // instead.
            try {
                reportMarkdown = markdownReportBuilder.build(
                        project, documents, questionsByCatalog, resultsByDoc);
                LOG.infof("Projekt %d: Markdown-Bericht generiert (%d Zeichen)",
                        projectId, reportMarkdown.length());
            } catch (Exception e) {
                LOG.warnf(e, "Markdown-Generierung fehlgeschlagen – sende leeren Body");
            }

            // 10b. PDF je Dokument generieren
            Map<Long, OrdsQuestion> questionById = new HashMap<>();
            // Merges all catalogs; if two catalogs share a question id, the one put last wins.
            for (List<OrdsQuestion> qs : questionsByCatalog.values())
                for (OrdsQuestion q : qs)
                    questionById.put(q.getQuestionId(), q);

            List<DocumentPdfEntry> documentPdfs = new ArrayList<>();
            for (OrdsDocument doc : documents) {
                List<ResultRequest> docResults =
                        resultsByDoc.getOrDefault(doc.getId(), Collections.emptyList());
                // Documents with no saved result, references among them, get no PDF.
                if (docResults.isEmpty()) continue;
                try {
                    String docMd = markdownReportBuilder.buildForDocument(
                            project, doc, questionById, docResults);
                    byte[] pdfBytes = markdownExportService.toPdf(docMd);
                    // Dateiname: "Pruefbericht_" + Dateiname ohne Extension + ".pdf"
                    String baseName = doc.getFilename()
                            .replaceAll("\\.[^.]+$", "");                      // Extension entfernen
                    String filename = "Pruefbericht_"
                            + baseName.replaceAll("[^A-Za-z0-9_äöüÄÖÜß.-]", "_") // Sonderzeichen → _
                            + ".pdf";
                    documentPdfs.add(new DocumentPdfEntry(filename,
                            Base64.getEncoder().encodeToString(pdfBytes)));
                    LOG.infof("Projekt %d: Dok %d – PDF generiert (%d Bytes)",
                            projectId, doc.getId(), pdfBytes.length);
                } catch (Exception e) {
                    LOG.warnf(e, "PDF-Generierung für Dok %d fehlgeschlagen", doc.getId());
                }
            }

            // 11. Projekt abschließen
            ordsClient.completeProject(projectId,
                new CompleteProjectRequest(reportMarkdown, documentPdfs));
            LOG.infof("=== Projekt %d erfolgreich abgeschlossen ===", projectId);

        } catch (Exception e) {
            // Failures caught here include a failing getProject, startProject, getDocuments,
            // getQuestions, deleteResults or completeProject.
            LOG.errorf(e, "=== Kritischer Fehler bei Projekt %d – bleibt IN_PROGRESS ===", projectId);
        }
    }

    /** Sendet einen Fortschritts-Update an ORDS mit berechneter ETA. */
    private void pushProgress(long projectId, int stepsCompleted, int total,
                               String phase, Long docId, Long questionId, Instant startedAt) {
        // Capped at 99 so project progress never reaches 100 through this method. Example: 5 of 12
        // steps gives 500 / 12 = 41; a total of 0 gives 0.
        int pct = total > 0 ? Math.min(stepsCompleted * 100 / total, 99) : 0;
        // No ETA before the first step is done, since there is no average yet.
        String eta = (stepsCompleted > 0 && startedAt != null)
                ? calcEta(startedAt, stepsCompleted, total)
                : null;
        try {
            ordsClient.updateProgress(projectId,
                    new ProgressRequest(pct, phase, docId, questionId, eta));
        } catch (Exception e) {
            LOG.debugf("Fortschritt konnte nicht gesetzt werden (%d%%): %s", pct, e.getMessage());
        }
    }

    /** Sendet Fortschritt und/oder Status für ein einzelnes Dokument an ORDS. */
    private void pushDocumentProgress(long docId, Integer progress, String status) {
        try {
            Response resp = ordsClient.updateDocumentProgress(docId,
                    new DocumentProgressRequest(progress, status));
            // A non-2xx reply is only logged; neither it nor an exception ever stops the run.
            if (resp.getStatus() < 200 || resp.getStatus() >= 300) {
                LOG.warnf("Dokument-Fortschritt: HTTP %d (Dok %d, progress=%s, status=%s)",
                        resp.getStatus(), docId, progress, status);
            }
        } catch (Exception e) {
            LOG.warnf("Dokument-Fortschritt konnte nicht gesetzt werden (Dok %d): %s",
                    docId, e.getMessage());
        }
    }

    /**
     * Lädt alle Referenz-Dokumente zu einem übergeordneten Dokument herunter,
     * speichert sie in ORDS und sammelt ihre extrahierten Texte für die Auswertung.
     */
    private void processReferences(OrdsDocument doc, String originalText, long projectId,
                                   Map<Long, List<String>> referenceTextsByDoc) {
        // The model finds the URLs in the document text; an empty list ends reference handling for
        // this document.
        List<String> urls = evaluationService.extractReferenceUrls(originalText, projectId);
        if (urls.isEmpty()) return;

        LOG.infof("Dokument %d: %d Referenz-URL(s) vom Modell erkannt", doc.getId(), urls.size());

        int processed = 0;
        for (String url : urls) {
            // Only references that were stored successfully count toward the limit, so with a
            // limit of 5, failed URLs let later ones in until 5 succeed.
            if (processed >= maxReferencesPerDocument) {
                LOG.infof("Dokument %d: Referenz-Limit (%d) erreicht – Rest ignoriert",
                        doc.getId(), maxReferencesPerDocument);
                break;
            }
            Optional<ReferenceDownloadService.DownloadedReference> fetched =
                    referenceDownloadService.fetch(url, projectId);
            // A failed or refused download is skipped without counting toward the limit.
            if (fetched.isEmpty()) continue;

            ReferenceDownloadService.DownloadedReference ref = fetched.get();
            try {
                String base64 = Base64.getEncoder().encodeToString(ref.bytes());
                Response insResp = ordsClient.insertReference(doc.getId(),
                        new ReferenceCreateRequest(
                                ref.sourceUrl(), ref.filename(), ref.mimeType(), base64));
                // Read before the status check so a failure reply can be logged with its body.
                String body = insResp.readEntity(String.class);
                if (insResp.getStatus() != 201) {
                    LOG.warnf("Referenz-Insert fehlgeschlagen (HTTP %d): %s",
                            insResp.getStatus(), body);
                    continue;
                }
                // Reference-ID aus der JSON-Antwort lesen
                long refId = extractId(body);

                // Text der Referenz-Datei ebenfalls übersetzen und speichern
                String refTranslated = evaluationService.translate(ref.text(), projectId);
                // The new reference is stored as a document of its own, so its id is used for
                // texts and progress like any document.
                ordsClient.updateTexts(refId, new TextsRequest(ref.text(), refTranslated));
                pushDocumentProgress(refId, 100, "COMPLETED");

                // Text merken für die spätere Auswertung des Haupt-Dokuments
                referenceTextsByDoc
                        .computeIfAbsent(doc.getId(), k -> new ArrayList<>())
                        .add("<!-- Referenz: " + ref.sourceUrl() + " -->\n" + ref.text());

                processed++;
                LOG.infof("Dokument %d: Referenz gespeichert (id=%d, %s)",
                        doc.getId(), refId, ref.sourceUrl());
            } catch (Exception e) {
                // A failure after the insert, such as a missing id or a failed translation, leaves
                // the inserted reference in ORDS but keeps its text out of the evaluation.
                LOG.warnf("Referenz '%s' konnte nicht gespeichert werden: %s", url, e.getMessage());
            }
        }
    }

    /** Liest das Feld "id" aus einer einfachen JSON-Antwort {@code {"id": 42}} oder ähnlich. */
    @SuppressWarnings("unchecked")
    private long extractId(String responseBody) throws Exception {
        // An "id" sent as a JSON string is not a Number and ends in the IllegalStateException
        // below, as does a missing id.
        Map<?, ?> map = objectMapper.readValue(responseBody, Map.class);
        Object id = map.get("id");
        if (id instanceof Number n) return n.longValue();
        throw new IllegalStateException("Kein 'id'-Feld in ORDS-Antwort: " + responseBody);
    }

    /**
     * Kombiniert den Text des Haupt-Dokuments mit den Texten aller zugehörigen
     * Referenz-Dokumente zu einem zusammenhängenden Prüftext.
     */
    private String buildCombinedText(String mainText, List<String> referenceTexts) {
        // A null main text counts as empty. Example: main text "A" with references "R1" and "R2"
        // gives "A", then the separator and "R1", then the separator and "R2".
        if (referenceTexts == null || referenceTexts.isEmpty()) return mainText != null ? mainText : "";
        StringBuilder sb = new StringBuilder(mainText != null ? mainText : "");
        for (String refText : referenceTexts) {
            sb.append("\n\n--- Referenzdokument ---\n\n").append(refText);
        }
        return sb.toString();
    }

    /** Teilt eine Liste in Blöcke der Größe {@code size} auf (der letzte ggf. kleiner). */
    private static <T> List<List<T>> partition(List<T> list, int size) {
        // The parts are subList views of the input list, not copies. Example: 10 items, size 4
        // give [0,4), [4,8) and [8,10); an empty list gives no parts. size must be positive, or
        // the loop never advances.
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size)
            parts.add(list.subList(i, Math.min(i + size, list.size())));
        return parts;
    }

    /** Einzelauswertung als Fallback, wenn der Batch-Aufruf fehlschlägt. */
    private Map<Long, EvaluationResult> evaluateIndividually(
            List<OrdsQuestion> questions, String documentText, long projectId) {
        // Keyed by question id; a question whose single call throws is left out, so the map can be
        // smaller than the batch.
        Map<Long, EvaluationResult> map = new HashMap<>();
        for (OrdsQuestion q : questions) {
            try {
                map.put(q.getQuestionId(),
                        evaluationService.evaluate(q, documentText, projectId));
            } catch (Exception e) {
                LOG.errorf(e, "Einzelauswertung fehlgeschlagen: Frage %d", q.getQuestionId());
            }
        }
        return map;
    }

    /** Speichert ein EvaluationResult in ORDS und gibt das ResultRequest zurück (oder null bei Fehler). */
    private ResultRequest saveResult(long projectId, long docId,
                                      OrdsQuestion question, EvaluationResult result) {
        try {
            boolean isDeviation = false;
            boolean isWarning   = false;
            // Flags are set only when score and threshold are both present and the score is below
            // the threshold; UNKLAR takes precedence over the question's handling. Example:
            // threshold 70, score 55, handling ABWEICHUNG gives deviation 1; score 70 sets neither
            // flag.
            if (result.getScore() != null && question.getThreshold() != null
                    && result.getScore() < question.getThreshold()) {
                if ("UNKLAR".equalsIgnoreCase(result.getResultType())) {
                    // Unklares Ergebnis — als Hinweis markieren
                    isWarning = true;
                } else if ("ABWEICHUNG".equalsIgnoreCase(question.getResultHandling())) {
                    isDeviation = true;
                } else if ("HINWEIS".equalsIgnoreCase(question.getResultHandling())) {
                    isWarning = true;
                }
            }
            ResultRequest rr = new ResultRequest(
                    question.getQuestionId(), docId,
                    result.getAnswer(), result.getScore(), result.getResultType(),
                    isDeviation ? 1 : 0, isWarning ? 1 : 0, result.getTheComment());
            Response saveResp = ordsClient.saveResult(projectId, rr);
            // A non-201 reply is only logged; the request is still returned and goes into the
            // report and PDF.
            if (saveResp.getStatus() != 201) {
                LOG.warnf("Ergebnis speichern: HTTP %d (Frage %d, Dok %d)",
                        saveResp.getStatus(), question.getQuestionId(), docId);
            }
            return rr;
        } catch (Exception e) {
            LOG.errorf(e, "Ergebnis-Speichern fehlgeschlagen: Frage %d / Dokument %d",
                    question.getQuestionId(), docId);
            // Null only when building or sending the request throws.
            return null;
        }
    }

    /**
     * Berechnet die geschätzte Endzeit (ETA) anhand der bisherigen Fortschrittsgeschwindigkeit.
     * Liefert {@code null}, wenn noch nicht genug Daten vorliegen.
     */
    private String calcEta(Instant startedAt, int stepsCompleted, int totalSteps) {
        // Example: 60000 ms elapsed after 4 of 12 steps give 15000 ms per step and 8 steps left,
        // so the ETA is now plus 120 s. With no steps left it returns null.
        if (stepsCompleted <= 0) return null;
        long elapsedMs   = Duration.between(startedAt, Instant.now()).toMillis();
        long avgMs       = elapsedMs / stepsCompleted;
        int  remaining   = totalSteps - stepsCompleted;
        if (remaining <= 0) return null;
        Instant eta = Instant.now().plusMillis(avgMs * remaining).truncatedTo(ChronoUnit.SECONDS);
        return ISO_FMT.format(eta.atZone(ZoneId.systemDefault()));
    }
}
