package de.elnolix.dc.service;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.AiCostRequest;

import dev.langchain4j.model.output.TokenUsage;

import jakarta.enterprise.context.ApplicationScoped;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jboss.logging.Logger;

/**
 * Meldet den Token-Verbrauch jedes KI-Aufrufs an ORDS (ai-costs).
 * Fehler werden nur protokolliert, damit die Kostenerfassung keine Prüfung abbricht.
 */
@ApplicationScoped
public class AiCostTrackerService {

    private static final Logger LOG = Logger.getLogger(AiCostTrackerService.class);

    @RestClient
    OrdsClient ordsClient;

    /**
     * @param model     Schlüssel des Modells ("main", "catalog", "ocr")
     * @param operation Art des Aufrufs, z. B. TRANSLATE, EVALUATE, OCR
     * @param usage     Token-Verbrauch der Antwort; ohne Angabe wird nichts gemeldet
     */
    public void track(String model, String operation, long projectId, Long catalogId, TokenUsage usage) {
        if (usage == null) return;
        try {
            ordsClient.logAiCost(new AiCostRequest(model, operation, projectId, catalogId,
                    usage.inputTokenCount(), usage.outputTokenCount()));
        } catch (Exception e) {
            LOG.warnf("KI-Kosten konnten nicht gespeichert werden (%s/%s): %s",
                    model, operation, e.getMessage());
        }
    }
}
