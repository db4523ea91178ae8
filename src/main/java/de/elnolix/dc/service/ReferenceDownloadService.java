/*
 * Downloads a URL and hands the body to the document processing service for text extraction. The
 * raw bytes, the derived filename, the MIME type and the extracted text are returned together. A
 * non-200 status, empty extracted text or any exception, including malformed URLs and timeouts, is
 * logged as a warning and becomes an empty Optional rather than being thrown. The enabled flag is
 * only exposed through isEnabled; fetch does not read it itself.
 */
package de.elnolix.dc.service;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Lädt Referenz-Dokumente (AGB, Code of Conduct usw.) von den im Dokument genannten URLs
 * herunter und extrahiert ihren Text. Fehler führen zu einem leeren Ergebnis.
 */
@ApplicationScoped
public class ReferenceDownloadService {

    private static final Logger LOG = Logger.getLogger(ReferenceDownloadService.class);
    /**
     * Used both as the connect timeout of the client and as the timeout of each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /** Ein heruntergeladenes Referenz-Dokument mit seinem extrahierten Text. */
    public record DownloadedReference(String sourceUrl, String filename, String mimeType,
                                      byte[] bytes, String text) {}

    @ConfigProperty(name = "dc.references.enabled", defaultValue = "true")
    boolean enabled;

    @Inject DocumentProcessingService documentProcessingService;

    /**
     * Redirects are followed, except from HTTPS to HTTP under the NORMAL policy. As a result, the
     * status check below applies to the final response.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(TIMEOUT)
            .build();

    public boolean isEnabled() {
        return enabled;
    }

    public Optional<DownloadedReference> fetch(String url, long projectId) {
        try {
            URI uri = URI.create(url);
            HttpResponse<byte[]> response = httpClient.send(
                    HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Only exactly 200 counts as success. Other 2xx codes, such as 204, are handled like
            // failures.
            if (response.statusCode() != 200) {
                LOG.warnf("Referenz '%s' nicht geladen (HTTP %d)", url, response.statusCode());
                return Optional.empty();
            }
            // "text/html; charset=utf-8" → "text/html"
            String mimeType = response.headers().firstValue("Content-Type")
                    .map(ct -> ct.split(";")[0].trim().toLowerCase())
                    .orElse("application/octet-stream");
            // The filename is the last path segment: /docs/agb.pdf gives agb.pdf. An empty path,
            // or one ending in a slash, falls back to the host name. getPath can return null for
            // opaque URIs, which is why the null check is needed.
            String path = uri.getPath() != null ? uri.getPath() : "";
            String filename = path.substring(path.lastIndexOf('/') + 1);
            if (filename.isBlank()) filename = uri.getHost();

            // The project id is only passed through to the extraction.
            String text = documentProcessingService.extractText(
                    response.body(), mimeType, filename, projectId);
            if (text == null || text.isBlank()) {
                LOG.warnf("Referenz '%s' enthält keinen Text", url);
                return Optional.empty();
            }
            // The URL as requested is stored as the source, not the address reached after
            // redirects.
            return Optional.of(new DownloadedReference(url, filename, mimeType, response.body(), text));
        } catch (Exception e) {
            // Catching Exception covers the IllegalArgumentException thrown by URI.create as well
            // as I/O and timeout failures, so no caller has to handle them.
            LOG.warnf("Referenz '%s' konnte nicht geladen werden: %s", url, e.getMessage());
            return Optional.empty();
        }
    }
}
