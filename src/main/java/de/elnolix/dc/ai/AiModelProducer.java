/*
 * Builds the chat model for each use case from MicroProfile config. Each producer asks isMistral
 * which backend to use: "mistral" in any letter case selects the Mistral client, and every other
 * value, the default included, selects the Ollama client. Each producer passes its own model name,
 * timeout, retry count and, except OCR, temperature to the chosen builder, with timeout strings
 * converted by parseDuration. The two logging flags are shared by all producers. Because the
 * producers are application scoped, each model is built at most once per application and then
 * reused.
 */
package de.elnolix.dc.ai;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.mistralai.MistralAiChatModel;
import dev.langchain4j.model.ollama.OllamaChatModel;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Named;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * Produces named ChatLanguageModel beans for different AI use cases.
 * Reads provider config (Ollama vs Mistral) from application properties and creates
 * the appropriate langchain4j model instance.
 *
 * Three models:
 * - @Named("main")    → Main model
 * - @Named("catalog") → Catalog generation model
 * - @Named("ocr")     → OCR model
 */
@ApplicationScoped
public class AiModelProducer {

    /**
     * Read only through isMistral, which compares case-insensitively, so a misspelled value
     * quietly selects Ollama instead of failing.
     */
    @ConfigProperty(name = "dc.ai.provider", defaultValue = "ollama")
    String provider;

    // --- Ollama config ---
    @ConfigProperty(name = "dc.ai.ollama.base-url", defaultValue = "")
    String ollamaBaseUrl;

    /**
     * Optional because the key may be absent; the producers replace an absent key with an empty
     * string, which Map.of needs since it rejects null values.
     */
    @ConfigProperty(name = "dc.ai.ollama.api-key")
    Optional<String> ollamaApiKey;

    /**
     * The three Ollama model names default to empty strings, while the Mistral ones default to
     * concrete model identifiers.
     */
    @ConfigProperty(name = "dc.ai.ollama.main.model", defaultValue = "")
    String ollamaMainModel;

    @ConfigProperty(name = "dc.ai.ollama.catalog.model", defaultValue = "")
    String ollamaCatalogModel;

    @ConfigProperty(name = "dc.ai.ollama.ocr.model", defaultValue = "")
    String ollamaOcrModel;

    // --- Mistral config ---
    @ConfigProperty(name = "dc.ai.mistral.base-url", defaultValue = "https://api.mistral.ai/v1")
    String mistralBaseUrl;

    /**
     * With no key configured, an empty string is passed to the Mistral builder as the API key.
     */
    @ConfigProperty(name = "dc.ai.mistral.api-key")
    Optional<String> mistralApiKey;

    @ConfigProperty(name = "dc.ai.mistral.main.model", defaultValue = "mistral-small-latest")
    String mistralMainModel;

    @ConfigProperty(name = "dc.ai.mistral.catalog.model", defaultValue = "mistral-small-latest")
    String mistralCatalogModel;

    @ConfigProperty(name = "dc.ai.mistral.ocr.model", defaultValue = "pixtral-12b-2409")
    String mistralOcrModel;

    // --- Model properties ---
    @ConfigProperty(name = "dc.ai.main.timeout", defaultValue = "300s")
    String mainTimeout;

    @ConfigProperty(name = "dc.ai.main.max-retries", defaultValue = "2")
    int mainMaxRetries;

    @ConfigProperty(name = "dc.ai.main.temperature", defaultValue = "0.1")
    double mainTemperature;

    /**
     * Parsed by parseDuration, so the default "1200s" becomes a 20-minute timeout, four times the
     * main model's 300 seconds.
     */
    @ConfigProperty(name = "dc.ai.catalog.timeout", defaultValue = "1200s")
    String catalogTimeout;

    @ConfigProperty(name = "dc.ai.catalog.max-retries", defaultValue = "1")
    int catalogMaxRetries;

    @ConfigProperty(name = "dc.ai.catalog.temperature", defaultValue = "0.1")
    double catalogTemperature;

    /**
     * Parsed by parseDuration, so the default "120s" gives the shortest timeout of the three
     * models.
     */
    @ConfigProperty(name = "dc.ai.ocr.timeout", defaultValue = "120s")
    String ocrTimeout;

    @ConfigProperty(name = "dc.ai.ocr.max-retries", defaultValue = "2")
    int ocrMaxRetries;

    /**
     * Applies to every model from both providers; there is no per-use-case logging switch.
     */
    @ConfigProperty(name = "dc.ai.log-requests", defaultValue = "false")
    boolean logRequests;

    @ConfigProperty(name = "dc.ai.log-responses", defaultValue = "false")
    boolean logResponses;

    /**
     * Both branches take the same main timeout, retry count and temperature, so only the endpoint,
     * model name and key handling differ by provider.
     */
    @Produces @ApplicationScoped @Named("main")
    public ChatLanguageModel mainModel() {
        if (isMistral()) {
            return MistralAiChatModel.builder()
                    .baseUrl(mistralBaseUrl)
                    .apiKey(mistralApiKey.orElse(""))
                    .modelName(mistralMainModel)
                    .temperature(mainTemperature)
                    .timeout(parseDuration(mainTimeout))
                    .maxRetries(mainMaxRetries)
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        } else {
            // Ollama gets no API-key setting of its own; the key travels as a custom X-API-KEY
            // header, sent even when it is empty.
            return OllamaChatModel.builder()
                    .baseUrl(ollamaBaseUrl)
                    .modelName(ollamaMainModel)
                    .temperature(mainTemperature)
                    .timeout(parseDuration(mainTimeout))
                    .maxRetries(mainMaxRetries)
                    .customHeaders(Map.of("X-API-KEY", ollamaApiKey.orElse("")))
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        }
    }

    /**
     * Same shape as mainModel but with the catalog timeout, retry and temperature settings, which
     * default to a longer timeout and fewer retries.
     */
    @Produces @ApplicationScoped @Named("catalog")
    public ChatLanguageModel catalogModel() {
        if (isMistral()) {
            return MistralAiChatModel.builder()
                    .baseUrl(mistralBaseUrl)
                    .apiKey(mistralApiKey.orElse(""))
                    .modelName(mistralCatalogModel)
                    .temperature(catalogTemperature)
                    .timeout(parseDuration(catalogTimeout))
                    .maxRetries(catalogMaxRetries)
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        } else {
            return OllamaChatModel.builder()
                    .baseUrl(ollamaBaseUrl)
                    .modelName(ollamaCatalogModel)
                    .temperature(catalogTemperature)
                    .timeout(parseDuration(catalogTimeout))
                    .maxRetries(catalogMaxRetries)
                    .customHeaders(Map.of("X-API-KEY", ollamaApiKey.orElse("")))
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        }
    }

    /**
     * Neither branch sets a temperature, so the OCR model runs with whatever default the builder
     * applies.
     */
    @Produces @ApplicationScoped @Named("ocr")
    public ChatLanguageModel ocrModel() {
        if (isMistral()) {
            return MistralAiChatModel.builder()
                    .baseUrl(mistralBaseUrl)
                    .apiKey(mistralApiKey.orElse(""))
                    .modelName(mistralOcrModel)
                    .timeout(parseDuration(ocrTimeout))
                    .maxRetries(ocrMaxRetries)
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        } else {
            return OllamaChatModel.builder()
                    .baseUrl(ollamaBaseUrl)
                    .modelName(ollamaOcrModel)
                    .timeout(parseDuration(ocrTimeout))
                    .maxRetries(ocrMaxRetries)
                    .customHeaders(Map.of("X-API-KEY", ollamaApiKey.orElse("")))
                    .logRequests(logRequests)
                    .logResponses(logResponses)
                    .build();
        }
    }

    /**
     * Evaluated on each producer call, so all three models follow the same provider value.
     */
    private boolean isMistral() {
        return "mistral".equalsIgnoreCase(provider);
    }

    /**
     * Accepts a whole number with an optional "s" (seconds) or "m" (minutes) suffix, for example
     * "300s" gives 300 seconds and "20m" gives 20 minutes. Any other form makes Long.parseLong
     * throw NumberFormatException, and that exception escapes from the producer.
     */
    private Duration parseDuration(String value) {
        if (value.endsWith("s")) {
            // The replace call removes every "s" in the string, not only the suffix.
            return Duration.ofSeconds(Long.parseLong(value.replace("s", "")));
        } else if (value.endsWith("m")) {
            return Duration.ofMinutes(Long.parseLong(value.replace("m", "")));
        }
        // With no suffix the number is taken as seconds, so "45" gives 45 seconds.
        return Duration.ofSeconds(Long.parseLong(value));
    }
}
