package de.elnolix.dc.security;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Prüft den Header X-API-KEY bei jeder eingehenden Anfrage.
 *
 * Der Schlüssel wird aus der Konfiguration (dc.api.key) gelesen; ohne ihn wird jede Anfrage abgelehnt.
 *
 * Ausnahme: der Health-Check-Endpunkt ist ohne Auth erreichbar.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class ApiKeyFilter implements ContainerRequestFilter {

    private static final Logger LOG = Logger.getLogger(ApiKeyFilter.class);

    /** Header-Name. */
    private static final String HEADER = "X-API-KEY";

    @ConfigProperty(name = "dc.api.key")
    Optional<String> apiKey;

    @Override
    public void filter(ContainerRequestContext ctx) {
        // Health-Check ist immer erreichbar
        String path = ctx.getUriInfo().getPath();
        if (path.endsWith("/health")) {
            return;
        }

        boolean keyMissing = apiKey.isEmpty() || apiKey.get().isBlank();
        if (keyMissing) {
            // Ohne konfigurierten Key wird jede Anfrage abgelehnt.
            LOG.warnf("DC_API_KEY nicht gesetzt – Anfrage abgelehnt: %s", path);
        }

        String provided = ctx.getHeaderString(HEADER);
        if (keyMissing || provided == null || !provided.equals(apiKey.get())) {
            LOG.warnf("Ungültiger oder fehlender API-Key für: %s", path);
            ctx.abortWith(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(Map.of(
                                    "error",  "Ungültiger oder fehlender API-Key",
                                    "header", HEADER
                            ))
                            .build()
            );
        }
    }
}
