package de.elnolix.dc.resource;

import de.elnolix.dc.service.CheckOrchestrationService;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.microprofile.openapi.annotations.Operation;
import org.eclipse.microprofile.openapi.annotations.tags.Tag;
import org.jboss.logging.Logger;

/**
 * REST-API zum Auslösen der Dokumentenprüfung.
 *
 * Projekte werden strikt nacheinander verarbeitet (Single-Thread-Warteschlange).
 * Ein Aufruf kehrt sofort zurück; die Verarbeitung startet wenn alle
 * vorher eingereihten Projekte abgeschlossen sind.
 *
 * Authentifizierung: X-API-KEY-Header (durch ApiKeyFilter).
 *
 * Endpunkte:
 *   POST /check/{projectId}   – Projekt einreihen
 *   GET  /check/health        – Health-Check
 */
@Path("/check")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "Dokumenten-Check", description = "KI-gestützte Dokumentenprüfung")
public class CheckResource {

    private static final Logger LOG = Logger.getLogger(CheckResource.class);

    // ── Globale Warteschlange: ein Thread → strikte Reihenfolge ────────────
    private static final ExecutorService QUEUE =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "dc-processing-thread");
                t.setDaemon(true);
                return t;
            });

    /** Anzahl noch nicht abgeschlossener Aufträge (für Health-Check). */
    private static final AtomicInteger QUEUED = new AtomicInteger(0);

    @Inject
    CheckOrchestrationService orchestrationService;

    /**
     * Reiht ein Projekt in die Verarbeitungswarteschlange ein.
     * Kehrt sofort mit HTTP 202 zurück; die Verarbeitung startet
     * sobald alle vorher eingereihten Projekte abgeschlossen sind.
     */
    @POST
    @Path("/{projectId}")
    @Operation(
            summary     = "Reiht ein Projekt in die Verarbeitungswarteschlange ein",
            description = "Projekte werden strikt nacheinander verarbeitet.\n" +
                          "Der Aufruf kehrt sofort mit 202 zurück; die eigentliche Verarbeitung\n" +
                          "startet sobald alle vorher eingereihten Projekte abgeschlossen sind.\n\n" +
                          "Das Projekt muss im Status PENDING sein.\n" +
                          "Fortschritt: GET {ords}/api/dc/projects/{id}\n"
    )
    public Response startCheck(@PathParam("projectId") long projectId) {
        int position = QUEUED.incrementAndGet();
        QUEUE.submit(() -> {
            try {
                LOG.infof("Starte Projekt %d (Warteschlange: %d)", projectId, QUEUED.get());
                orchestrationService.process(projectId);
            } finally {
                QUEUED.decrementAndGet();
            }
        });
        return Response.accepted(Map.of(
                "message",        "Projekt in Warteschlange eingereiht",
                "project_id",     projectId,
                "queue_position", position,
                "hint",           "Fortschritt: GET /api/dc/projects/" + projectId
        )).build();
    }

    @GET
    @Path("/health")
    @Operation(summary = "Health-Check", description = "Gibt UP zurück inkl. Warteschlangenlänge.")
    public Response health() {
        return Response.ok(Map.of(
                "status",   "UP",
                "service",  "dc-backend",
                "queued",   QUEUED.get()
        )).build();
    }
}
