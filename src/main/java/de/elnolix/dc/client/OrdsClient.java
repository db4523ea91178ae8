/*
 * Declares the MicroProfile REST client through which the check service reads and writes ORDS
 * data: catalogs and their questions, projects, documents and their texts, progress, references,
 * results and AI costs. Methods returning a model type have their JSON body mapped into that type,
 * while methods returning a raw Response let the caller read the status code and body itself.
 * CheckOrchestrationService drives one project through getProject, startProject, getDocuments,
 * getQuestions, the per-document file, text and progress calls, the delete calls, saveResult and
 * completeProject.
 */
package de.elnolix.dc.client;

import de.elnolix.dc.model.AiCostRequest;
import de.elnolix.dc.model.CompleteProjectRequest;
import de.elnolix.dc.model.DocumentProgressRequest;
import de.elnolix.dc.model.OrdsCatalogCreateRequest;
import de.elnolix.dc.model.OrdsCatalogStatusResponse;
import de.elnolix.dc.model.OrdsCatalogStatusUpdateRequest;
import de.elnolix.dc.model.OrdsCategoryCreateRequest;
import de.elnolix.dc.model.OrdsDocumentList;
import de.elnolix.dc.model.OrdsDocumentTexts;
import de.elnolix.dc.model.OrdsProject;
import de.elnolix.dc.model.OrdsQuestionCreateRequest;
import de.elnolix.dc.model.OrdsQuestionList;
import de.elnolix.dc.model.ProgressRequest;
import de.elnolix.dc.model.ReferenceCreateRequest;
import de.elnolix.dc.model.ResultRequest;
import de.elnolix.dc.model.TextsRequest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.eclipse.microprofile.rest.client.annotation.RegisterProvider;
import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;

/**
 * REST-Client fuer alle Aufrufe an das ORDS-Backend.
 * The base URL and other client settings come from configuration under the key "ords-api". Every
 * call passes through OrdsLoggingFilter, and all paths below are relative to /api/dc.
 */
@RegisterRestClient(configKey = "ords-api")
@RegisterProvider(OrdsLoggingFilter.class)
@Path("/api/dc")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface OrdsClient {

    // --- Fragenkatalog abrufen ---

    /**
     * GET /catalogs/{ID}/questions/
     * Returns the questions of a catalog.
     */
    @GET
    @Path("/catalogs/{catalogId}/questions/")
    OrdsQuestionList getQuestions(@PathParam("catalogId") long catalogId);

    // --- Generierter Katalog speichern ---

    /**
     * Create a catalog.
     */
    @POST
    @Path("/catalogs/")
    Response createCatalog(OrdsCatalogCreateRequest request);

    /**
     * Categories sit under a catalog and questions under a category, so each create call needs the
     * id of an already existing parent: catalog first, then its categories, then their questions.
     */
    @POST
    @Path("/catalogs/{catalogId}/categories/")
    Response createCategory(@PathParam("catalogId") long catalogId, OrdsCategoryCreateRequest request);

    /**
     * The path segment here is a category id, not a catalog id.
     */
    @POST
    @Path("/categories/{categoryId}/questions/")
    Response createQuestion(@PathParam("categoryId") long categoryId, OrdsQuestionCreateRequest request);

    // --- Katalog-Generierungsstatus ---

    /**
     * GET /catalogs/{ID}/generation-status
     * Retrieve current catalog generation status.
     */
    @GET
    @Path("/catalogs/{catalogId}/generation-status")
    OrdsCatalogStatusResponse getCatalogStatus(@PathParam("catalogId") long catalogId);

    /**
     * Writes to the same path that getCatalogStatus reads from.
     */
    @PUT
    @Path("/catalogs/{catalogId}/generation-status")
    Response updateCatalogStatus(@PathParam("catalogId") long catalogId, OrdsCatalogStatusUpdateRequest request);

    // --- Projekt ---

    @GET
    @Path("/projects/{projectId}")
    OrdsProject getProject(@PathParam("projectId") long projectId);

    /**
     * The orchestrator checks only for HTTP 409 here and stops the run on it; any other returned
     * status lets processing go on.
     */
    @POST
    @Path("/projects/{projectId}/start")
    Response startProject(@PathParam("projectId") long projectId);

    /**
     * Called through pushProgress, which catches every failure, so a lost update never stops a
     * check.
     */
    @PUT
    @Path("/projects/{projectId}/progress")
    Response updateProgress(@PathParam("projectId") long projectId, ProgressRequest req);

    /**
     * The orchestrator sends an empty report and an empty PDF list here when a project has no
     * documents.
     */
    @POST
    @Path("/projects/{projectId}/complete")
    Response completeProject(@PathParam("projectId") long projectId, CompleteProjectRequest req);

    /**
     * Same POST path as the overload above but without a body; the parameter count tells the two
     * apart.
     */
    @POST
    @Path("/projects/{projectId}/complete")
    Response completeProject(@PathParam("projectId") long projectId);

    // --- Dokumente ---

    @GET
    @Path("/projects/{projectId}/documents/")
    OrdsDocumentList getDocuments(@PathParam("projectId") long projectId);

    /**
     * Datei-Download (beliebiger Medientyp).
     */
    @GET
    @Path("/documents/{docId}/file")
    @Produces(MediaType.WILDCARD)
    Response downloadFile(@PathParam("docId") long docId);

    /**
     * Used when a document's hasOriginalText flag is 1, so the stored text is reused instead of
     * being downloaded and extracted again.
     */
    @GET
    @Path("/documents/{docId}/texts")
    OrdsDocumentTexts getTexts(@PathParam("docId") long docId);

    /**
     * Also called with the id of a freshly inserted reference document.
     */
    @PUT
    @Path("/documents/{docId}/texts")
    Response updateTexts(@PathParam("docId") long docId, TextsRequest req);

    /**
     * Either field of the body may be null; the orchestrator sends progress alone, status alone,
     * or both.
     */
    @PUT
    @Path("/documents/{docId}/progress")
    Response updateDocumentProgress(@PathParam("docId") long docId, DocumentProgressRequest req);

    /**
     * The orchestrator expects HTTP 201 and reads the new document's id from the "id" field of the
     * JSON reply.
     */
    @POST
    @Path("/documents/{parentId}/references")
    Response insertReference(@PathParam("parentId") long parentId, ReferenceCreateRequest req);

    // --- Referenzen und Ergebnisse ---

    @DELETE
    @Path("/projects/{projectId}/references")
    Response deleteReferences(@PathParam("projectId") long projectId);

    /**
     * A status other than 201 is only logged by the orchestrator.
     */
    @POST
    @Path("/projects/{projectId}/results")
    Response saveResult(@PathParam("projectId") long projectId, ResultRequest req);

    /**
     * Called before each run, so results of an earlier run of the same project are removed first.
     */
    @DELETE
    @Path("/projects/{projectId}/results")
    Response deleteResults(@PathParam("projectId") long projectId);

    // --- KI-Kosten ---

    @POST
    @Path("/ai-costs")
    Response logAiCost(AiCostRequest req);
}
