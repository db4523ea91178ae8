/*
 * Builds the shared fixtures that the tests feed into the mocked ORDS client and chat models.
 * These cover stubbing for a whole ORDS project, single documents and questions, and model replies
 * with fixed token usage. Two readers pull the text out of captured message lists. Every member is
 * static, and the private constructor stops instantiation.
 */
package de.elnolix.dc;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.OrdsDocument;
import de.elnolix.dc.model.OrdsDocumentList;
import de.elnolix.dc.model.OrdsProject;
import de.elnolix.dc.model.OrdsQuestion;
import de.elnolix.dc.model.OrdsQuestionList;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;

import java.util.List;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.when;

/** Sample ORDS data and model replies shared by the tests. */
public final class TestData {

    private TestData() {}

    /** An ORDS that answers every write with success and holds one project with these documents. */
    public static void ords(OrdsClient ords, String status, List<OrdsQuestion> questions, OrdsDocument... docs) {
        // The project always reports id 1, whatever id is requested, since every read stub below
        // matches anyLong.
        OrdsProject project = new OrdsProject();
        project.setId(1L);
        project.setName("Projekt Müller");
        project.setStatus(status);
        OrdsDocumentList documents = new OrdsDocumentList();
        // With no documents passed, the list is empty; List.of rejects a null document.
        documents.setItems(List.of(docs));
        OrdsQuestionList questionList = new OrdsQuestionList();
        questionList.setItems(questions);
        when(ords.getProject(anyLong())).thenReturn(project);
        when(ords.getDocuments(anyLong())).thenReturn(documents);
        when(ords.getQuestions(anyLong())).thenReturn(questionList);
        // Write calls answer 200 OK, except saveResult below, which answers 201 Created.
        when(ords.startProject(anyLong())).thenReturn(jakarta.ws.rs.core.Response.ok().build());
        when(ords.deleteResults(anyLong())).thenReturn(jakarta.ws.rs.core.Response.ok().build());
        when(ords.deleteReferences(anyLong())).thenReturn(jakarta.ws.rs.core.Response.ok().build());
        when(ords.updateDocumentProgress(anyLong(), any())).thenReturn(jakarta.ws.rs.core.Response.ok().build());
        when(ords.saveResult(anyLong(), any())).thenReturn(jakarta.ws.rs.core.Response.status(201).build());
    }

    public static OrdsDocument document(long id, String filename) {
        OrdsDocument doc = new OrdsDocument();
        doc.setId(id);
        doc.setFilename(filename);
        // Every document built here is plain text and belongs to catalog 7.
        doc.setMimeType("text/plain");
        doc.setCatalogId(7L);
        return doc;
    }

    public static OrdsQuestion question(long id, Integer threshold, String resultHandling) {
        OrdsQuestion q = new OrdsQuestion();
        q.setQuestionId(id);
        // Ids below 104 fall in Haftung, the rest in Zahlung. For example, 101 gives category
        // Haftung, text "Frage 101 zur Prüfung?" and order number 101.
        q.setCategoryName(id < 104 ? "Haftung" : "Zahlung");
        q.setQuestionText("Frage " + id + " zur Prüfung?");
        q.setThreshold(threshold);
        q.setResultHandling(resultHandling);
        q.setOrderNr((int) id);
        return q;
    }

    public static Response<AiMessage> reply(String text) {
        // Every reply reports 11 input and 7 output tokens, the numbers tests expect in logged AI
        // costs.
        return Response.from(AiMessage.from(text), new TokenUsage(11, 7));
    }

    public static String system(List<ChatMessage> messages) {
        // Expects the system message first; any other message type there throws
        // ClassCastException.
        return ((SystemMessage) messages.get(0)).text();
    }

    public static String user(List<ChatMessage> messages) {
        // Expects the user message in second place, holding only text.
        return ((UserMessage) messages.get(1)).singleText();
    }
}
