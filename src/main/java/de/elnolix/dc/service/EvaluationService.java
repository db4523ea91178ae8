/*
 * Sends document text to the injected "main" chat model for three tasks: translating it into
 * German, extracting referenced external URLs, and scoring audit questions against it, either one
 * question per call or many in one call. Each public method builds a system and user message pair
 * and calls the model once. It records the reported token usage with the cost tracker under an
 * action label, then cleans or parses the reply text. Reply parsing pulls a JSON object or array
 * out of surrounding prose or a code fence, maps it with the injected ObjectMapper, and fills a
 * missing score, answer or result type with defaults. The class keeps no mutable state of its own,
 * so calls are independent of each other.
 */
package de.elnolix.dc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elnolix.dc.model.EvaluationResult;
import de.elnolix.dc.model.OrdsQuestion;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.output.Response;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;

/**
 * Empfängt eine Prüffrage und den Dokumenteninhalt und fordert die
 * KI-Auswertung an. Die KI antwortet im JSON-Format, das direkt
 * in {@link EvaluationResult} gemappt wird.
 */
@ApplicationScoped
public class EvaluationService {

    private static final Logger LOG = Logger.getLogger(EvaluationService.class);

    /**
     * Group 1 holds the body of a fenced block, with or without a json tag, and group 2 spans
     * greedily from a '{' to the last '}' after it. find() takes the earliest position where
     * either branch matches, so in "Text {\"a\":1} ```x```" the brace branch wins because the '{'
     * comes before the fence.
     */
    private static final Pattern JSON_PATTERN =
            Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```|([{][\\s\\S]*[}])", Pattern.DOTALL);

    /**
     * Every model request in this class goes to the bean qualified as "main"; the other two
     * injected beans are used only for cost tracking and reply mapping.
     */
    @Inject @Named("main") ChatLanguageModel mainModel;
    @Inject AiCostTrackerService costTracker;
    @Inject ObjectMapper objectMapper;

    /**
     * Übersetzt ausländische Dokumente via Haupt-KI ins Deutsche (Markdown-Format erhalten).
     * Deutsche Texte werden unverändert zurückgegeben.
     */
    public String translate(String originalText, long projectId) {
        // Null or blank input returns "" without a model call, so nothing is tracked for it.
        if (originalText == null || originalText.isBlank()) return "";

        LOG.debugf("Starte Übersetzung (%d Zeichen)...", originalText.length());

        List<ChatMessage> messages = List.of(
                SystemMessage.from("""
                        Du bist ein professioneller Übersetzer für rechtliche und logistische Dokumente.
                        Übersetze den folgenden Text ins Deutsche.
                        Regeln:
                        - Behalte die Markdown-Formatierung exakt bei
                        - Fachbegriffe korrekt übersetzen
                        - Wenn der Text bereits auf Deutsch ist, gib ihn unverändert zurück
                        - Antworte NUR mit dem übersetzten Text, ohne Kommentar oder Präambel"""),
                UserMessage.from(originalText)
        );

        // There is no try block here, so a failing model call propagates to the caller, unlike in
        // extractReferenceUrls.
        Response<AiMessage> response = mainModel.generate(messages);
        // Usage is tracked before the reply is read, so the call is counted even if its text turns
        // out unusable.
        costTracker.track("main", "TRANSLATE", projectId, null, response.tokenUsage());

        // Example: a reply "```markdown\nHallo\n```" comes back as "Hallo".
        return stripCodeFence(response.content().text().trim());
    }

    /**
     * Entfernt umhüllende Markdown-Codeblock-Delimiter (```...```), die manche
     * Modelle um die Übersetzung legen. Beginnt der Text mit ```, wird die erste
     * Zeile entfernt, ein abschließendes ``` ebenfalls.
     */
    private String stripCodeFence(String text) {
        if (text == null) return "";
        String t = text.trim();
        // Only a leading fence starts the cleanup; a text that merely ends with ``` stays as it
        // is.
        if (t.startsWith("```")) {
            int firstNewline = t.indexOf('\n');
            // Dropping the whole opening line also removes a language tag such as "markdown"; if
            // the text has no newline at all, the opening fence stays in place.
            if (firstNewline > 0) t = t.substring(firstNewline + 1);
            if (t.endsWith("```")) t = t.substring(0, t.length() - 3);
        }
        return t.trim();
    }

    /**
     * Lässt die Haupt-KI alle externen, aufrufbaren Referenz-URLs im Dokument finden
     * (AGB, Code of Conduct, Vertragsbedingungen usw.). Fehler führen zu einer leeren
     * Liste (best-effort, die Dokumentenanalyse geht trotzdem weiter).
     */
    public List<String> extractReferenceUrls(String documentText, long projectId) {
        // Blank text yields an immutable empty list without a model call.
        if (documentText == null || documentText.isBlank()) return List.of();

        List<ChatMessage> messages = List.of(
                SystemMessage.from("""
                        Du analysierst Transport- und Speditionsdokumente und findest Verweise auf
                        EXTERNE Dokumente, die per Link erreichbar sind (z. B. AGB, Allgemeine
                        Geschäftsbedingungen, Verhaltenskodex/Code of Conduct, Vertragsbedingungen,
                        Sicherheits- oder Compliance-Richtlinien).

                        Gib NUR Links zurück, die tatsächlich im Text stehen und auf ein solches
                        Dokument verweisen. Schließe ausdrücklich AUS: Login-/Portalseiten,
                        Video-Links (z. B. YouTube), Impressum, Datenschutz-Übersichtsseiten,
                        Hinweisgeber-/Whistleblower-Portale, Social-Media- und reine Startseiten.

                        Verändere die URLs nicht – gib sie exakt so zurück, wie sie im Text stehen.

                        Antworte AUSSCHLIESSLICH mit einem gültigen JSON-Array von Strings (URLs).
                        Wenn es keine passenden Links gibt, antworte mit []."""),
                UserMessage.from("""
                        ## Dokument

                        """ + documentText + """


                        ---

                        Antworte mit dem JSON-Array der relevanten URLs:""")
        );

        // Any exception in this block, whether from the model call, the tracker, JSON extraction
        // or mapping, reaches the catch below and yields an empty list. A failed extraction
        // therefore looks the same to the caller as a document without links.
        try {
            Response<AiMessage> response = mainModel.generate(messages);
            costTracker.track("main", "REF_EXTRACT", projectId, null, response.tokenUsage());
            // extractJsonArray throws when the reply holds no usable '[' ... ']' span, which also
            // ends in the catch.
            String json = extractJsonArray(response.content().text());
            List<String> urls = objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
            // Null and blank entries are dropped before trimming, and distinct() then removes
            // exact duplicates after trimming while keeping the order of first occurrence, so [" a
            // ", "a", ""] becomes ["a"].
            return urls.stream()
                    .filter(u -> u != null && !u.isBlank())
                    .map(String::trim)
                    .distinct()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOG.warnf("Referenz-URL-Extraktion fehlgeschlagen: %s", e.getMessage());
            return List.of();
        }
    }

    /**
     * Wertet eine Prüffrage gegen den Dokumenteninhalt aus.
     *
     * @param question     Die Prüffrage (aus {@link de.elnolix.dc.model.OrdsQuestion})
     * @param documentText Der Volltext des Transport-Dokuments (Markdown)
     * @param projectId    ID des AI-Tracker-Projekts
     * @return Strukturiertes Auswertungsergebnis
     */
    public EvaluationResult evaluate(OrdsQuestion question, String documentText, long projectId) {
        // The question text is cut to 80 characters so long questions do not flood the debug log.
        LOG.debugf("Werte Frage %d aus: %s",
                question.getQuestionId(),
                abbreviate(question.getQuestionText(), 80));

        String systemPrompt = buildEvaluationSystem();
        String userPrompt   = buildEvaluationUser(question, documentText);

        List<ChatMessage> messages = List.of(
                SystemMessage.from(systemPrompt),
                UserMessage.from(userPrompt)
        );

        // Parse failures never throw out of this method, because parseEvaluationResult turns them
        // into an UNKLAR result; a failing model call itself still propagates.
        Response<AiMessage> response = mainModel.generate(messages);
        costTracker.track("main", "EVALUATE", projectId, null, response.tokenUsage());

        String rawText = response.content().text();
        return parseEvaluationResult(rawText, question);
    }

    /**
     * Wertet mehrere Prüffragen gegen das Dokument in einem einzigen KI-Aufruf aus.
     *
     * @param questions    Alle Fragen, die über die Haupt-KI ausgewertet werden sollen
     * @param documentText Volltext des Dokuments (Markdown)
     * @param projectId    AI-Tracker-Projekt
     * @return Map von question_id → EvaluationResult
     */
    public Map<Long, EvaluationResult> evaluateBatch(
            List<OrdsQuestion> questions, String documentText, long projectId) {

        // An empty list returns an immutable Map.of() without a model call; in every other case
        // the caller gets a mutable HashMap.
        if (questions.isEmpty()) return Map.of();

        LOG.debugf("Batch-Auswertung: %d Frage(n)", questions.size());

        List<ChatMessage> messages = List.of(
                SystemMessage.from(buildBatchSystem(questions.size())),
                UserMessage.from(buildBatchUser(questions, documentText))
        );

        // All questions share one call, so the document text is sent only once; the action label
        // is the same "EVALUATE" that single evaluations use.
        Response<AiMessage> response = mainModel.generate(messages);
        costTracker.track("main", "EVALUATE", projectId, null, response.tokenUsage());

        // parseBatchResult throws a RuntimeException on an unreadable reply, and that exception
        // leaves this method; no per-question fallbacks are built in that case.
        List<EvaluationResult> results = parseBatchResult(response.content().text(), questions);

        Map<Long, EvaluationResult> map = new HashMap<>();
        // Entries are keyed by their question_id, so if the model repeats an ID the later entry
        // overwrites the earlier one. Entries whose ID matches no asked question also stay in the
        // map.
        for (EvaluationResult r : results) {
            if (r.getQuestionId() != null) map.put(r.getQuestionId(), r);
        }

        // Jede Frage muss einen Eintrag haben – fehlende bekommen einen UNKLAR-Fallback
        for (OrdsQuestion q : questions) {
            // computeIfAbsent fills only IDs that are still missing, so parsed answers are never
            // replaced. The fallback carries score 0 and UNKLAR, but no question id of its own.
            map.computeIfAbsent(q.getQuestionId(), id -> {
                LOG.warnf("Keine Batch-Antwort für Frage %d – verwende UNKLAR-Fallback", id);
                return buildFallback("Frage wurde im Batch nicht beantwortet.");
            });
        }

        return map;
    }

    // -------------------------------------------------------------------------
    // Prompt-Aufbau Batch
    // -------------------------------------------------------------------------

    private String buildBatchSystem(int questionCount) {
        // formatted() puts the question count into the %d placeholder; since the whole block
        // passes through formatted(), a literal percent sign added to this text would have to be
        // written as %%.
        return """
                Du bist ein Experte für Transportrecht, AGB-Recht und Vertragsanalyse.
                Du prüfst Transport- und Speditionsdokumente gegen einen Fragenkatalog.

                Wichtige Suchregel: Suche im Dokument ZUERST nach expliziten, wörtlichen Formulierungen,
                die die Anforderung direkt bestätigen oder verneinen. Zitiere immer die stärkste,
                direkteste Textstelle. Nutze indirekte oder implizite Belege NUR dann, wenn keine
                direkte Formulierung im Dokument existiert.

                Antworte AUSSCHLIESSLICH mit einem gültigen JSON-Array – kein Text davor oder danach.
                Das Array enthält für JEDE Frage genau ein Objekt:

                [
                  {
                    "question_id": <ID der Frage – exakt wie angegeben>,
                    "answer": "<Antwort auf Deutsch; Zitate aus dem Dokument in Originalsprache mit Übersetzung in Klammern>",
                    "score": <Erfüllungsgrad 0 bis 100>,
                    "result_type": "<OK wenn score >= Schwellwert, NOK wenn klar nicht erfüllt, UNKLAR wenn grenzwertig>",
                    "the_comment": "<Kurzer fachlicher Kommentar auf Deutsch, max. 3 Sätze>"
                  }
                ]

                Pflicht: Das Array muss GENAU %d Einträge enthalten (einen pro Frage).
                Die question_id jedes Eintrags muss exakt der ID der gestellten Frage entsprechen.
                """.formatted(questionCount);
    }

    /**
     * Questions are numbered from 1 in list order, and each heading also carries the question ID
     * that the reply must echo back. Threshold and examples are appended only when present and not
     * blank.
     */
    private String buildBatchUser(List<OrdsQuestion> questions, String documentText) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Zu prüfendes Dokument\n\n");
        sb.append(documentText).append("\n\n---\n\n");
        sb.append("## Prüffragen (").append(questions.size()).append(" Fragen)\n\n");

        for (int i = 0; i < questions.size(); i++) {
            OrdsQuestion q = questions.get(i);
            sb.append("### Frage ").append(i + 1)
              .append(" (ID: ").append(q.getQuestionId())
              .append(", Kategorie: ").append(q.getCategoryName()).append(")\n\n");
            sb.append(q.getQuestionText()).append("\n\n");

            // Without a threshold the prompt states none; if the reply's result type is then
            // invalid, deriveResultType falls back to 70.
            if (q.getThreshold() != null) {
                sb.append("**Schwellwert:** ").append(q.getThreshold())
                  .append("% – unterhalb gilt die Anforderung als nicht erfüllt\n\n");
            }
            if (q.getExample0Percent() != null && !q.getExample0Percent().isBlank()) {
                sb.append("**Beispiel 0%:** ").append(q.getExample0Percent()).append("\n\n");
            }
            if (q.getExample100Percent() != null && !q.getExample100Percent().isBlank()) {
                sb.append("**Beispiel 100%:** ").append(q.getExample100Percent()).append("\n\n");
            }
        }

        // The expected entry count is repeated at the very end of the prompt, after the document,
        // next to the place where the reply starts.
        sb.append("---\n\nAntworte jetzt mit dem JSON-Array (").append(questions.size()).append(" Einträge):");
        return sb.toString();
    }

    private List<EvaluationResult> parseBatchResult(String rawText, List<OrdsQuestion> questions) {
        try {
            // extractJsonArray rejects text without an array span, and the mapper rejects a span
            // that is not a list of objects; both end in the catch below.
            String json = extractJsonArray(rawText);
            List<EvaluationResult> results = objectMapper.readValue(json,
                    objectMapper.getTypeFactory()
                            .constructCollectionType(List.class, EvaluationResult.class));

            // Defaults setzen falls Felder fehlen
            for (int i = 0; i < results.size(); i++) {
                EvaluationResult r = results.get(i);
                // The score must be set before the result type is derived, because
                // deriveResultType takes an int and a null Integer would fail on unboxing.
                if (r.getScore() == null)      r.setScore(0);
                if (r.getAnswer() == null)     r.setAnswer("Keine Antwort erhalten.");
                // The position is used as a fallback: an entry at index i without question_id
                // takes the ID of the i-th asked question. Entries beyond the question count keep
                // a null ID and are later skipped by evaluateBatch.
                if (r.getQuestionId() == null && i < questions.size())
                    r.setQuestionId(questions.get(i).getQuestionId());
                if (r.getResultType() == null || !isValidResultType(r.getResultType())) {
                    // The threshold is taken from the question with the entry's question_id, so a
                    // reordered reply keeps each threshold. Entries for no asked question use the
                    // default of 70.
                    Integer threshold = questions.stream()
                            .filter(q -> Objects.equals(q.getQuestionId(), r.getQuestionId()))
                            .findFirst().map(OrdsQuestion::getThreshold).orElse(null);
                    // Example: an entry with result_type "ja" and score 80, for a question with
                    // threshold 85, becomes UNKLAR, because 80 < 85 but 80 >= 42.
                    r.setResultType(deriveResultType(r.getScore(), threshold));
                }
            }
            return results;

        } catch (Exception e) {
            LOG.warnf("Batch-JSON-Parsing fehlgeschlagen: %s", e.getMessage());
            LOG.debugf("Rohe KI-Antwort: %s", rawText);
            // The original exception stays attached as the cause, and its message is added to the
            // new one.
            throw new RuntimeException("Batch-Parsing fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private String extractJsonArray(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Leere KI-Antwort");
        // The same pattern as for single results is used; it only finds fences or objects, so
        // arrays need the extra checks below.
        Matcher m = JSON_PATTERN.matcher(text);
        if (m.find()) {
            String candidate = m.group(1) != null ? m.group(1) : m.group(2);
            // The brace branch of the pattern can only return an object, so for a bare reply
            // "[{...},{...}]" group 2 spans "{...},{...}" and is rejected here. A fenced block is
            // accepted only if its content begins with '['.
            if (candidate != null && candidate.stripLeading().startsWith("["))
                return candidate.trim();
        }
        int start = text.indexOf('[');
        int end   = text.lastIndexOf(']');
        // The fallback span runs from the first '[' to the last ']'; it is not checked for valid
        // JSON here, so the mapper reports any error.
        if (start >= 0 && end > start) return text.substring(start, end + 1);
        throw new IllegalArgumentException("Kein JSON-Array in KI-Antwort gefunden");
    }

    /**
     * Used only for questions that the batch reply left out; its comment text tells those apart
     * from parse fallbacks in single evaluation.
     */
    private EvaluationResult buildFallback(String message) {
        EvaluationResult r = new EvaluationResult();
        r.setAnswer(message);
        r.setScore(0);
        r.setResultType("UNKLAR");
        r.setTheComment("Automatische Auswertung konnte nicht zugeordnet werden.");
        return r;
    }

    // -------------------------------------------------------------------------
    // Prompt-Aufbau
    // -------------------------------------------------------------------------

    private String buildEvaluationSystem() {
        // Same rules as the batch prompt, but it asks for one object without question_id, because
        // the reply belongs to exactly one known question.
        return """
                Du bist ein Experte für Transportrecht, AGB-Recht und Vertragsanalyse.
                Du prüfst Transport- und Speditionsdokumente gegen einen Fragenkatalog.

                Wichtige Suchregel: Suche im Dokument ZUERST nach expliziten, wörtlichen Formulierungen,
                die die Anforderung direkt bestätigen oder verneinen. Zitiere immer die stärkste,
                direkteste Textstelle. Nutze indirekte oder implizite Belege NUR dann, wenn keine
                direkte Formulierung im Dokument existiert.

                Antworte AUSSCHLIESSLICH mit einem gültigen JSON-Objekt – kein Text davor oder danach.
                Das JSON-Objekt muss folgende Felder enthalten:

                {
                  "answer": "<Deine Antwort auf Deutsch. Zitate aus dem Dokument in Originalsprache angeben und danach in Klammern übersetzen>",
                  "score": <Zahl 0 bis 100, wie gut das Dokument die Anforderung erfüllt>,
                  "result_type": "<OK wenn score >= Schwellwert, UNKLAR wenn grenzwertig, NOK wenn klar nicht erfüllt>",
                  "the_comment": "<Kurzer fachlicher Kommentar auf Deutsch, max. 3 Sätze>"
                }
                """;
    }

    /**
     * Unlike the batch prompt, each example goes on its own line under a longer label, and no
     * question ID is sent.
     */
    private String buildEvaluationUser(OrdsQuestion question, String documentText) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Zu prüfendes Dokument\n\n");
        sb.append(documentText).append("\n\n");
        sb.append("---\n\n");
        sb.append("## Prüffrage (Kategorie: ").append(question.getCategoryName()).append(")\n\n");
        sb.append(question.getQuestionText()).append("\n\n");

        if (question.getThreshold() != null) {
            sb.append("**Schwellwert:** ").append(question.getThreshold())
              .append("% – unterhalb gilt die Anforderung als nicht erfüllt\n\n");
        }
        if (question.getExample0Percent() != null && !question.getExample0Percent().isBlank()) {
            sb.append("**Beispiel: 0% Erfüllung (nicht ok):**\n")
              .append(question.getExample0Percent()).append("\n\n");
        }
        if (question.getExample100Percent() != null && !question.getExample100Percent().isBlank()) {
            sb.append("**Beispiel: 100% Erfüllung (vollständig ok):**\n")
              .append(question.getExample100Percent()).append("\n\n");
        }

        sb.append("---\n\nAntworte jetzt mit dem JSON-Objekt:");
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // JSON-Parsing
    // -------------------------------------------------------------------------

    private EvaluationResult parseEvaluationResult(String rawText, OrdsQuestion question) {
        try {
            String json = extractJson(rawText);
            // If the extracted text is an array or some other non-object content, readValue
            // throws, which leads to the fallback below.
            EvaluationResult result = objectMapper.readValue(json, EvaluationResult.class);

            // Score und result_type validieren/korrigieren falls KI Blödsinn schreibt
            if (result.getScore() == null) result.setScore(0);
            if (result.getResultType() == null || !isValidResultType(result.getResultType())) {
                result.setResultType(deriveResultType(result.getScore(), question.getThreshold()));
            }
            if (result.getAnswer() == null) result.setAnswer("Keine Antwort erhalten.");

            return result;

        } catch (Exception e) {
            LOG.warnf("JSON-Parsing fehlgeschlagen für Frage %d, verwende Fallback. Fehler: %s",
                    question.getQuestionId(), e.getMessage());
            LOG.debugf("Rohe KI-Antwort: %s", rawText);

            // Fallback: Rohe Antwort als answer, score = 0, result_type = UNKLAR
            EvaluationResult fallback = new EvaluationResult();
            // The fallback keeps the whole raw reply as the answer, so the model's text stays
            // available; a null reply gives "Parsing-Fehler".
            fallback.setAnswer(rawText != null ? rawText.trim() : "Parsing-Fehler");
            fallback.setScore(0);
            fallback.setResultType("UNKLAR");
            fallback.setTheComment("Automatische Auswertung konnte nicht strukturiert werden.");
            return fallback;
        }
    }

    private String extractJson(String text) {
        if (text == null || text.isBlank())
            throw new IllegalArgumentException("Leere KI-Antwort");

        Matcher m = JSON_PATTERN.matcher(text);
        if (m.find()) {
            String candidate = m.group(1) != null ? m.group(1) : m.group(2);
            // Unlike extractJsonArray, any non-blank fenced content is returned here, even if it
            // is not an object; the mapper then rejects it.
            if (candidate != null && !candidate.isBlank()) return candidate.trim();
        }

        // The span runs from the first '{' to the last '}' in the whole text and is handed to the
        // mapper unchecked.
        int start = text.indexOf('{');
        int end   = text.lastIndexOf('}');
        if (start >= 0 && end > start) return text.substring(start, end + 1);

        throw new IllegalArgumentException("Kein JSON-Objekt in KI-Antwort gefunden");
    }

    private boolean isValidResultType(String t) {
        // The comparison is case-sensitive, so "ok" or "Nok" count as invalid and are replaced by
        // a derived type.
        return "OK".equals(t) || "UNKLAR".equals(t) || "NOK".equals(t);
    }

    private String deriveResultType(int score, Integer threshold) {
        // With the default of 70, scores from 70 upward are OK, 35 to 69 are UNKLAR and anything
        // below 35 is NOK.
        if (threshold == null) threshold = 70;
        if (score >= threshold)     return "OK";
        // Integer division rounds an odd threshold down, so a threshold of 75 puts the UNKLAR
        // floor at 37.
        if (score >= threshold / 2) return "UNKLAR";
        return "NOK";
    }

    private String abbreviate(String s, int maxLen) {
        if (s == null) return "";
        // A cut string is maxLen characters plus the ellipsis, so the result can be one character
        // longer than maxLen.
        return s.length() <= maxLen ? s : s.substring(0, maxLen) + "…";
    }
}
