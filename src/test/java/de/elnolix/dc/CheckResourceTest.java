/*
 * Runs the whole application under the ApiKeyTest.WithKey profile with the ORDS REST client
 * replaced by a mock. It drives the check endpoint over HTTP and checks which chat model classes
 * the default configuration wires up. The injected model beans are only read, never stubbed.
 */
package de.elnolix.dc;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.CompleteProjectRequest;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.ollama.OllamaChatModel;

import io.quarkus.arc.ClientProxy;
import io.quarkus.test.InjectMock;
import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.TestProfile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

@QuarkusTest
@TestProfile(ApiKeyTest.WithKey.class)
class CheckResourceTest {

    /**
     * Mocked for each test; the first test stubs it through TestData.ords before sending any
     * request.
     */
    @InjectMock @RestClient OrdsClient ords;
    @Inject @Named("main") ChatLanguageModel mainModel;
    @Inject @Named("ocr") ChatLanguageModel ocrModel;

    @Test
    void postQueuesTheProjectAndProcessesIt() {
        // Sets up a project in PENDING status with no questions and no documents, so processing
        // has nothing to evaluate before it completes.
        TestData.ords(ords, "PENDING", List.of());
        given().header("X-API-KEY", "geheim").post("/check/2")
                .then().statusCode(202)
                .body("project_id", is(2))
                .body("queue_position", greaterThanOrEqualTo(1));
        // The 202 can arrive before the work is done, so timeout lets verify keep checking for up
        // to 5000 ms until completeProject is called with 2, the id from the URL.
        verify(ords, timeout(5000)).completeProject(eq(2L), any(CompleteProjectRequest.class));
    }

    @Test
    void healthAnswersUpWithoutKey() {
        // No X-API-KEY header is sent here, yet 200 is expected.
        given().get("/check/health").then().statusCode(200).body("status", is("UP"));
    }

    @Test
    void defaultProviderGivesOllamaModels() {
        // unwrap strips the CDI client proxy so the real model class is checked; with no provider
        // override, both beans are Ollama models.
        assertInstanceOf(OllamaChatModel.class, ClientProxy.unwrap(mainModel));
        assertInstanceOf(OllamaChatModel.class, ClientProxy.unwrap(ocrModel));
    }
}
