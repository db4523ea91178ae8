/*
 * Runs the check orchestration end to end against a mocked ORDS client and a mocked main chat
 * model. The model stub picks its reply from the system prompt: translation prompts are echoed
 * with a "DE: " prefix, and reference-extraction prompts get the configured URL list. Evaluation
 * prompts get a JSON batch built from the question ids found in the user prompt, unless a fixed
 * reply is set. Every user prompt is recorded so that tests can count how many prompts contain a
 * given text.
 */
package de.elnolix.dc;

import com.sun.net.httpserver.HttpServer;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.CompleteProjectRequest;
import de.elnolix.dc.model.DocumentProgressRequest;
import de.elnolix.dc.model.OrdsDocument;
import de.elnolix.dc.model.OrdsQuestion;
import de.elnolix.dc.model.ResultRequest;
import de.elnolix.dc.model.TextsRequest;
import de.elnolix.dc.service.CheckOrchestrationService;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;

import io.quarkus.test.InjectMock;
import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.core.Response;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@QuarkusTest
class CheckOrchestrationServiceTest {

    /**
     * Captures the number after "(ID: " so that each question listed in a prompt maps to its
     * canned entry.
     */
    private static final Pattern QUESTION_ID = Pattern.compile("\\(ID: (\\d+)");

    /** The model's batch entry per question: OK, NOK, NOK, UNKLAR (all but the first below threshold), OK. */
    private static final Map<Long, String> ENTRIES = Map.of(
            101L, "{\"question_id\":101,\"answer\":\"ja\",\"score\":90,\"result_type\":\"OK\",\"the_comment\":\"gut\"}",
            102L, "{\"question_id\":102,\"answer\":\"nein\",\"score\":10,\"result_type\":\"NOK\"}",
            103L, "{\"question_id\":103,\"answer\":\"nein\",\"score\":20,\"result_type\":\"NOK\"}",
            104L, "{\"question_id\":104,\"answer\":\"vielleicht\",\"score\":50,\"result_type\":\"UNKLAR\"}",
            105L, "{\"question_id\":105,\"answer\":\"ja\",\"score\":80,\"result_type\":\"OK\"}");

    @InjectMock @RestClient OrdsClient ords;
    @InjectMock @Named("main") ChatLanguageModel mainModel;
    @Inject CheckOrchestrationService service;

    /**
     * Collects the user prompts of every model call. JUnit creates a new test instance for each
     * test method by default, so the list starts empty in each test.
     */
    private final List<String> prompts = new ArrayList<>();
    private List<String> referenceUrls = List.of();
    /**
     * When set, this replaces every evaluation reply, but translation and reference replies stay
     * unchanged.
     */
    private String batchReply;

    @BeforeEach
    void model() {
        batchReply = null;
        // The order of the checks matters. Translation and reference prompts are recognised first
        // by markers in the system prompt, so batchReply only ever affects evaluation prompts.
        when(mainModel.generate(anyList())).thenAnswer(inv -> {
            List<ChatMessage> messages = inv.getArgument(0);
            String system = TestData.system(messages);
            String user = TestData.user(messages);
            prompts.add(user);
            if (system.contains("Übersetzer")) return TestData.reply("DE: " + user);
            if (system.contains("EXTERNE")) return TestData.reply(
                    referenceUrls.stream().map(u -> "\"" + u + "\"").collect(Collectors.joining(",", "[", "]")));
            if (batchReply != null) return TestData.reply(batchReply);
            List<String> entries = new ArrayList<>();
            // Builds the batch in the order the ids appear in the prompt. List.toString joins the
            // entries with commas inside brackets, which gives a JSON array that is then wrapped
            // in a json code fence.
            for (Matcher m = QUESTION_ID.matcher(user); m.find(); ) entries.add(ENTRIES.get(Long.valueOf(m.group(1))));
            return TestData.reply("```json\n" + entries + "\n```");
        });
    }

    /**
     * Five questions with a threshold of 70, except 105 with 60. The kind of each question decides
     * which flag a weak result sets.
     */
    private static List<OrdsQuestion> catalog() {
        return List.of(TestData.question(101, 70, "ABWEICHUNG"), TestData.question(102, 70, "ABWEICHUNG"),
                TestData.question(103, 70, "HINWEIS"), TestData.question(104, 70, "ABWEICHUNG"),
                TestData.question(105, 60, "HINWEIS"));
    }

    /**
     * Sets up a pending project with one document, id 11, and serves the given text as its file
     * download.
     */
    private OrdsDocument contract(String text) {
        OrdsDocument doc = TestData.document(11, "Frachtvertrag.txt");
        TestData.ords(ords, "PENDING", catalog(), doc);
        when(ords.downloadFile(11)).thenReturn(Response.ok(text.getBytes(StandardCharsets.UTF_8)).build());
        return doc;
    }

    /**
     * Verifies exactly count saveResult calls for project 1 and returns the captured requests in
     * call order.
     */
    private List<ResultRequest> savedResults(int count) {
        ArgumentCaptor<ResultRequest> results = ArgumentCaptor.forClass(ResultRequest.class);
        verify(ords, times(count)).saveResult(eq(1L), results.capture());
        return results.getAllValues();
    }

    private long promptsWith(String text) {
        return prompts.stream().filter(p -> p.contains(text)).count();
    }

    @Test
    void fullCheckEvaluatesInBatchesAndCompletesWithReportAndPdf() {
        contract("Frachtvertrag: Haftung nach HGB.");

        service.process(1);

        ArgumentCaptor<TextsRequest> texts = ArgumentCaptor.forClass(TextsRequest.class);
        verify(ords).updateTexts(eq(11L), texts.capture());
        assertEquals("Frachtvertrag: Haftung nach HGB.", texts.getValue().getOriginalText());
        assertEquals("DE: Frachtvertrag: Haftung nach HGB.", texts.getValue().getTranslatedText());
        // The five questions are evaluated as one batch of four and one batch of one.
        assertEquals(1, promptsWith("## Prüffragen (4 Fragen)"));
        assertEquals(1, promptsWith("## Prüffragen (1 Fragen)"));

        Map<Long, ResultRequest> byQuestion = savedResults(5).stream()
                .collect(Collectors.toMap(ResultRequest::getQuestionId, Function.identity()));
        // 101 scores 90, at or above 70, so no flag. 102 scores 10 with ABWEICHUNG, so deviation.
        // 103 scores 20 with HINWEIS, so warning. 104 is UNKLAR at 50 and gets a warning even
        // though it is ABWEICHUNG. 105 scores 80, at or above 60, so no flag.
        assertEquals(List.of(0, 0), flags(byQuestion.get(101L)));
        assertEquals("gut", byQuestion.get(101L).getTheComment(), "snake_case reply fields are read");
        assertEquals(List.of(1, 0), flags(byQuestion.get(102L)), "below threshold, ABWEICHUNG");
        assertEquals(List.of(0, 1), flags(byQuestion.get(103L)), "below threshold, HINWEIS");
        assertEquals(List.of(0, 1), flags(byQuestion.get(104L)), "UNKLAR below threshold");
        assertEquals(List.of(0, 0), flags(byQuestion.get(105L)));

        ArgumentCaptor<DocumentProgressRequest> progress = ArgumentCaptor.forClass(DocumentProgressRequest.class);
        // Six progress updates are expected for the document, and the last one must report 100
        // with status COMPLETED.
        verify(ords, times(6)).updateDocumentProgress(eq(11L), progress.capture());
        DocumentProgressRequest last = progress.getAllValues().get(5);
        assertEquals(100, last.getProgress());
        assertEquals("COMPLETED", last.getStatus());

        ArgumentCaptor<CompleteProjectRequest> complete = ArgumentCaptor.forClass(CompleteProjectRequest.class);
        verify(ords).completeProject(eq(1L), complete.capture());
        assertTrue(complete.getValue().getReportMarkdown().contains("Frachtvertrag.txt"));
        assertEquals(1, complete.getValue().getDocumentPdfs().size());
        // The PDF name is the document name without its extension, prefixed with Pruefbericht_.
        assertEquals("Pruefbericht_Frachtvertrag.pdf", complete.getValue().getDocumentPdfs().get(0).getFilename());
        byte[] pdf = Base64.getDecoder().decode(complete.getValue().getDocumentPdfs().get(0).getContent());
        // Only the four-byte PDF header is checked, which shows that real PDF bytes came out of
        // the export.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    private static List<Integer> flags(ResultRequest r) {
        return List.of(r.getDeviation(), r.getWarning());
    }

    @Test
    void referencesAreFetchedStoredAndEvaluatedUpToTheLimit() throws Exception {
        // Port 0 lets the operating system choose a free port. Every path returns the same
        // plain-text body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "AGB: Gerichtsstand Hamburg.".getBytes(StandardCharsets.UTF_8);
            // The charset parameter is sent so that the assertion can check it was stripped down
            // to text/plain.
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/agb";
            // The model offers six URLs, but only five references are expected to be stored.
            referenceUrls = List.of(base + "1.txt", base + "2.txt", base + "3.txt", base + "4.txt",
                    base + "5.txt", base + "6.txt");
            contract("Es gelten unsere AGB: " + base + "1.txt");
            // Every inserted reference gets id 77, so the text updates of all references are
            // expected under that id.
            when(ords.insertReference(eq(11L), any())).thenReturn(Response.status(201).entity("{\"id\": 77}").build());

            service.process(1);

            // The first reference keeps its URL as the source, its last path segment as the
            // filename, and the Content-Type without parameters.
            verify(ords).insertReference(eq(11L), argThat(r -> r.getSourceUrl().equals(base + "1.txt")
                    && r.getFilename().equals("agb1.txt") && r.getMimeType().equals("text/plain")));
            verify(ords, times(5)).insertReference(eq(11L), any());
            verify(ords, times(5)).updateTexts(eq(77L), argThat(t -> t.getOriginalText().equals("AGB: Gerichtsstand Hamburg.")));
            // The first reference's text, preceded by its source marker, must appear in exactly
            // two recorded prompts.
            assertEquals(2, promptsWith("--- Referenzdokument ---\n\n<!-- Referenz: " + base + "1.txt -->\nAGB: Gerichtsstand Hamburg."));
        } finally {
            // stop(0) shuts the server down at once and also runs when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void statusGuardStartsNothingForRunningOrFinishedProjects() {
        // Neither status may lead to a start call. Invocations are cleared so that the next
        // round's never-check only sees that round.
        for (String status : List.of("IN_PROGRESS", "COMPLETED")) {
            TestData.ords(ords, status, catalog());
            service.process(1);
            verify(ords, never()).startProject(anyLong());
            clearInvocations(ords);
        }
    }

    @Test
    void refusedStartProcessesNothing() {
        contract("Text");
        // A 409 on start must end the run before any documents are read or the project is
        // completed.
        when(ords.startProject(1)).thenReturn(Response.status(409).build());
        service.process(1);
        verify(ords, never()).getDocuments(anyLong());
        verify(ords, never()).completeProject(anyLong(), any());
    }

    @Test
    void projectWithoutDocumentsCompletesWithEmptyReport() {
        TestData.ords(ords, "PENDING", catalog());
        service.process(1);
        // Completion still happens, with empty report markdown and no PDFs.
        verify(ords).completeProject(eq(1L), argThat(r -> r.getReportMarkdown().isEmpty() && r.getDocumentPdfs().isEmpty()));
    }

    @Test
    void failedDownloadOrTextLoadingMarksDocumentErrorAndProjectStillCompletes() {
        OrdsDocument doc = contract("Text");
        // A failed download marks the document ERROR. The model is then never called and no
        // results are saved, yet the project completes without a PDF.
        when(ords.downloadFile(11)).thenReturn(Response.status(500).build());
        service.process(1);
        verify(ords).updateDocumentProgress(eq(11L), argThat(p -> "ERROR".equals(p.getStatus())));
        verify(mainModel, never()).generate(anyList());
        verify(ords, never()).saveResult(anyLong(), any());
        verify(ords).completeProject(eq(1L), argThat(r -> r.getDocumentPdfs().isEmpty()));

        clearInvocations(ords);
        // In the second round, the original text is flagged as present, so the text is read
        // through getTexts, which now throws and must also lead to ERROR.
        doc.setHasOriginalText(1);
        when(ords.getTexts(11)).thenThrow(new IllegalStateException("HTTP 500"));
        service.process(1);
        verify(ords).updateDocumentProgress(eq(11L), argThat(p -> "ERROR".equals(p.getStatus())));
    }

    @Test
    void unparseableBatchFallsBackToSingleQuestionsAndRawAnswers() {
        contract("Text");
        // A reply without JSON cannot be parsed as a batch. Each question is then asked on its
        // own, and the raw reply is stored as the answer, with UNKLAR and score 0.
        batchReply = "Dazu kann ich nichts sagen.";
        service.process(1);
        // Expects five single-question prompts, one for each question in the catalog.
        assertEquals(5, promptsWith("## Prüffrage (Kategorie:"));
        for (ResultRequest r : savedResults(5)) {
            assertEquals("UNKLAR", r.getResultType());
            assertEquals("Dazu kann ich nichts sagen.", r.getAnswer());
            assertEquals(0, r.getScore());
        }
    }
}
