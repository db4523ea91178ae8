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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

/**
 * KI-Auswertungsservice: Bewertet Transportdokumente gegen OrdsQuestion-Kriterien.
 *
 * <h3>Batch-Modus</h3>
 * {@link #evaluateBatch(List, String, long)}: alle Fragen werden in einem
 * einzigen Modell-Aufruf beantwortet; das Dokument wird dabei nur einmal übertragen.
 *
 * <h3>Einzel-Modus</h3>
 * {@link #evaluate(OrdsQuestion, String, long)} wertet eine einzelne Frage in einem
 * eigenen Modell-Aufruf aus.
 */
@ApplicationScoped
public class EvaluationService {

    private static final Logger LOG = Logger.getLogger(EvaluationService.class);

    /** Extrahiert JSON aus Markdown-Code-Blöcken oder ein JSON-Objekt aus rohem Text */
    private static final Pattern JSON_PATTERN =
            Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```|([{][\\s\\S]*[}])", Pattern.DOTALL);

    @Inject
    @Named("main")
    ChatLanguageModel mainModel;

    @Inject
    AiCostTrackerService costTracker;

    @Inject
    ObjectMapper objectMapper;

    // =========================================================================
    //  Dokument-Übersetzung
    // =========================================================================

    /**
     * Übersetzt beliebigen Text ins Deutsche.
     */
    public String translate(String originalText, long projectId) {
        // Blank input returns without a model call, so no cost is tracked.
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

        Response<AiMessage> response = mainModel.generate(messages);
        // Usage is tracked right after the call, so tokens are counted even when parsing later
        // fails.
        costTracker.track("main", "TRANSLATE", projectId, null, response.tokenUsage());
        return response.content().text().trim();
    }

    // =========================================================================
    //  Batch-Evaluation: alle Fragen in einem KI-Aufruf
    // =========================================================================

    /**
     * Wertet alle übergebenen Fragen in einem einzigen KI-Aufruf gegen das Dokument aus.
     *
     * <p>Das Dokument wird nur einmal übertragen (statt N-mal).
     *
     * @param questions   Liste der zu evaluierenden Fragen
     * @param documentText Volltext des Transportdokuments
     * @return Map: questionId → EvaluationResult; Fragen ohne KI-Antwort erhalten ein UNKLAR-Fallback
     */
    public Map<Long, EvaluationResult> evaluateBatch(List<OrdsQuestion> questions,
                                                      String documentText,
                                                      long projectId) {
        // No model call and no tracking for an empty list. The returned map is immutable.
        if (questions.isEmpty()) return Map.of();

        LOG.debugf("Batch-Auswertung: %d Frage(n)", questions.size());

        List<ChatMessage> messages = List.of(
                SystemMessage.from(buildBatchSystem(questions.size())),
                UserMessage.from(buildBatchUser(questions, documentText))
        );

        Response<AiMessage> response = mainModel.generate(messages);
        // Tracking happens before parsing, so a batch that fails to parse is still billed.
        costTracker.track("main", "EVALUATE", projectId, null, response.tokenUsage());

        List<EvaluationResult> results = parseBatchResult(response.content().text(), questions);
        Map<Long, EvaluationResult> map = new HashMap<>();
        for (EvaluationResult r : results) {
            // If the model repeats an ID, the later entry wins. IDs that match no question still
            // end up in the returned map.
            if (r.getQuestionId() != null) map.put(r.getQuestionId(), r);
        }

        // Fallback für Fragen, die das Modell nicht beantwortet hat
        for (OrdsQuestion q : questions) {
            // Only questions with no entry get the UNKLAR fallback, so the map always covers every
            // requested question ID.
            map.computeIfAbsent(q.getQuestionId(), id -> {
                LOG.warnf("Keine Batch-Antwort für Frage %d – verwende UNKLAR-Fallback", id);
                return buildFallback("Frage wurde im Batch nicht beantwortet.");
            });
        }

        return map;
    }

    // =========================================================================
    //  Einzel-Evaluation
    // =========================================================================

    /**
     * Wertet eine einzelne Frage gegen das Dokument aus.
     *
     * @param question      Die auszuwertende Frage
     * @param documentText  Volltext des Transportdokuments
     * @return Auswertungsergebnis mit Score, result_type und the_comment
     */
    public EvaluationResult evaluate(OrdsQuestion question, String documentText, long projectId) {
        LOG.debugf("Werte Frage %d aus: %s", question.getQuestionId(),
                abbreviate(question.getQuestionText(), 80));

        String systemPrompt = buildEvaluationSystem();
        String userPrompt   = buildEvaluationUser(question, documentText);

        List<ChatMessage> messages = List.of(
                SystemMessage.from(systemPrompt),
                UserMessage.from(userPrompt)
        );

        Response<AiMessage> response = mainModel.generate(messages);
        costTracker.track("main", "EVALUATE", projectId, null, response.tokenUsage());
        String rawText = response.content().text();

        return parseEvaluationResult(rawText, question);
    }

    // =========================================================================
    //  Batch-Prompts
    // =========================================================================

    private String buildBatchSystem(int questionCount) {
        // The prompt goes through formatted(), so any literal percent sign added to this text must
        // be written as %%.
        return """
                Du bist ein Experte für Transportrecht, AGB-Recht und Vertragsanalyse.
                Du prüfst Transport- und Speditionsdokumente gegen einen Fragenkatalog.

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

    private String buildBatchUser(List<OrdsQuestion> questions, String documentText) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Zu prüfendes Dokument\n\n");
        sb.append(documentText).append("\n\n---\n\n");
        sb.append("## Prüffragen (").append(questions.size()).append(" Fragen)\n\n");

        for (int i = 0; i < questions.size(); i++) {
            OrdsQuestion q = questions.get(i);
            // The model is told to echo this ID as question_id. The running number i + 1 is only
            // for display.
            sb.append("### Frage ").append(i + 1)
              .append(" (ID: ").append(q.getQuestionId())
              .append(", Kategorie: ").append(q.getCategoryName()).append(")\n\n");
            sb.append(q.getQuestionText()).append("\n\n");

            // A missing threshold is left out of the prompt, but deriveResultType still falls back
            // to 70.
            if (q.getThreshold() != null) {
                sb.append("**Schwellwert:** ").append(q.getThreshold())
                  .append("% – unterhalb gilt die Anforderung als nicht erfüllt\n\n");
            }
            // Blank examples are left out so the prompt carries no empty sections.
            if (q.getExample0Percent() != null && !q.getExample0Percent().isBlank()) {
                sb.append("**Beispiel 0%:** ").append(q.getExample0Percent()).append("\n\n");
            }
            if (q.getExample100Percent() != null && !q.getExample100Percent().isBlank()) {
                sb.append("**Beispiel 100%:** ").append(q.getExample100Percent()).append("\n\n");
            }
        }

        sb.append("---\n\nAntworte jetzt mit dem JSON-Array (").append(questions.size())
          .append(" Einträge):");
        return sb.toString();
    }

    private List<EvaluationResult> parseBatchResult(String rawText, List<OrdsQuestion> questions) {
        try {
            String json = extractJsonArray(rawText);
            List<EvaluationResult> results = objectMapper.readValue(
                    json,
                    objectMapper.getTypeFactory()
                            .constructCollectionType(List.class, EvaluationResult.class));

            // Nullwerte absichern
            for (int i = 0; i < results.size(); i++) {
                EvaluationResult r = results.get(i);
                if (r.getScore() == null) r.setScore(0);
                if (r.getAnswer() == null) r.setAnswer("Keine Antwort erhalten.");
                // question_id aus Kontext ergänzen, falls das Modell sie vergessen hat
                if (r.getQuestionId() == null && i < questions.size()) {
                    r.setQuestionId(questions.get(i).getQuestionId());
                }
                // An unknown or missing result_type is replaced from the score, so only OK, UNKLAR
                // and NOK reach callers.
                if (r.getResultType() == null || !isValidResultType(r.getResultType())) {
                    // The threshold is taken from the question at the same position, not from the
                    // question whose ID the entry names.
                    Integer threshold = (i < questions.size()) ? questions.get(i).getThreshold() : null;
                    r.setResultType(deriveResultType(r.getScore(), threshold));
                }
            }
            return results;

        } catch (Exception e) {
            LOG.warnf("Batch-JSON-Parsing fehlgeschlagen: %s", e.getMessage());
            LOG.debugf("Rohe KI-Antwort: %s", rawText);
            // Unlike evaluate, a batch parse failure is rethrown, so evaluateBatch returns no
            // UNKLAR fallbacks in this case.
            throw new RuntimeException("Batch-Parsing fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private String extractJsonArray(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Leere KI-Antwort");
        }
        Matcher m = JSON_PATTERN.matcher(text);
        if (m.find()) {
            // For an unfenced array, group 2 greedily spans from the first { to the last }. That
            // text does not start with [, so control falls through to the bracket search below.
            String candidate = m.group(1) != null ? m.group(1) : m.group(2);
            if (candidate != null && candidate.stripLeading().startsWith("[")) {
                return candidate.trim();
            }
        }
        // This spans from the first [ to the last ], so square brackets in prose around the array
        // would break the JSON.
        int start = text.indexOf('[');
        int end   = text.lastIndexOf(']');
        if (start >= 0 && end > start) return text.substring(start, end + 1);
        throw new IllegalArgumentException("Kein JSON-Array in KI-Antwort gefunden");
    }

    /**
     * The fallback has no question ID of its own. The caller stores it under the missing ID as the
     * map key.
     */
    private EvaluationResult buildFallback(String message) {
        EvaluationResult r = new EvaluationResult();
        r.setAnswer(message);
        r.setScore(0);
        r.setResultType("UNKLAR");
        r.setTheComment("Automatische Auswertung konnte nicht zugeordnet werden.");
        return r;
    }

    // =========================================================================
    //  Einzel-Prompts
    // =========================================================================

    private String buildEvaluationSystem() {
        return """
                Du bist ein Experte für Transportrecht, AGB-Recht und Vertragsanalyse.
                Du prüfst Transport- und Speditionsdokumente gegen einen Fragenkatalog.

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

    private EvaluationResult parseEvaluationResult(String rawText, OrdsQuestion question) {
        try {
            String json = extractJson(rawText);
            EvaluationResult result = objectMapper.readValue(json, EvaluationResult.class);

            if (result.getScore() == null) result.setScore(0);
            // Same rule as in batch mode: an invalid type is derived from the score and this
            // question's threshold.
            if (result.getResultType() == null || !isValidResultType(result.getResultType())) {
                result.setResultType(deriveResultType(result.getScore(), question.getThreshold()));
            }
            if (result.getAnswer() == null) result.setAnswer("Keine Antwort erhalten.");

            return result;

        } catch (Exception e) {
            LOG.warnf("JSON-Parsing fehlgeschlagen für Frage %d, verwende Fallback. Fehler: %s",
                    question.getQuestionId(), e.getMessage());
            LOG.debugf("Rohe KI-Antwort: %s", rawText);

            EvaluationResult fallback = new EvaluationResult();
            // The unparsed model text becomes the answer so the reviewer still sees what the model
            // said.
            fallback.setAnswer(rawText != null ? rawText.trim() : "Parsing-Fehler");
            fallback.setScore(0);
            fallback.setResultType("UNKLAR");
            fallback.setTheComment("Automatische Auswertung konnte nicht strukturiert werden.");
            return fallback;
        }
    }

    private String extractJson(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Leere KI-Antwort");
        }
        Matcher m = JSON_PATTERN.matcher(text);
        if (m.find()) {
            String candidate = m.group(1) != null ? m.group(1) : m.group(2);
            // Any non-blank candidate is accepted here, even a fenced array. A wrong shape then
            // fails in readValue and gets the fallback.
            if (candidate != null && !candidate.isBlank()) return candidate.trim();
        }
        int start = text.indexOf('{');
        int end   = text.lastIndexOf('}');
        if (start >= 0 && end > start) return text.substring(start, end + 1);
        throw new IllegalArgumentException("Kein JSON-Objekt in KI-Antwort gefunden");
    }

    // =========================================================================
    //  Hilfsmethoden
    // =========================================================================

    private boolean isValidResultType(String type) {
        return "OK".equals(type) || "UNKLAR".equals(type) || "NOK".equals(type);
    }

    /**
     * Integer division halves the threshold, and a missing threshold means 70. With 70, scores 70
     * to 100 are OK, 35 to 69 UNKLAR and 0 to 34 NOK. With 75, the UNKLAR band starts at 37, so 36
     * is NOK.
     */
    private String deriveResultType(int score, Integer threshold) {
        if (threshold == null) threshold = 70;
        if (score >= threshold)       return "OK";
        if (score >= threshold / 2)   return "UNKLAR";
        return "NOK";
    }

    private String abbreviate(String s, int maxLen) {
        if (s == null) return "";
        // The result can be maxLen + 1 characters long because of the added ellipsis. For example,
        // 80 becomes 81.
        return s.length() <= maxLen ? s : s.substring(0, maxLen) + "…";
    }
}
