/*
 * Starts the application with the AI provider switched to mistral and checks that both named chat
 * model beans become Mistral AI models.
 */
package de.elnolix.dc;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.mistralai.MistralAiChatModel;

import io.quarkus.arc.ClientProxy;
import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.QuarkusTestProfile;
import io.quarkus.test.junit.TestProfile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

@QuarkusTest
@TestProfile(MistralProviderTest.Mistral.class)
class MistralProviderTest {

    public static class Mistral implements QuarkusTestProfile {
        @Override
        public Map<String, String> getConfigOverrides() {
            // The provider switch comes with an API key setting so the Mistral models can be
            // built; the test only checks their classes and sends no request.
            return Map.of("dc.ai.provider", "mistral", "dc.ai.mistral.api-key", "test");
        }
    }

    @Inject @Named("main") ChatLanguageModel mainModel;
    @Inject @Named("ocr") ChatLanguageModel ocrModel;

    @Test
    void mistralProviderGivesMistralModels() {
        // unwrap removes the CDI client proxy so the concrete class is checked, not the proxy.
        assertInstanceOf(MistralAiChatModel.class, ClientProxy.unwrap(mainModel));
        assertInstanceOf(MistralAiChatModel.class, ClientProxy.unwrap(ocrModel));
    }
}
