package de.elnolix.dc.client;

import de.elnolix.dc.model.AiCostRequest;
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
 * The base URL and other client settings come from configuration under the key "ords-api". Every
 * call passes through OrdsLoggingFilter, and all paths below are relative to /api/dc.
 */
@RegisterRestClient(configKey = "ords-api")
@RegisterProvider(OrdsLoggingFilter.class)
@Path("/api/dc")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface OrdsClient {

    // --- Catalogs ---

    /**
     * GET /catalogs/{ID}/questions/
     * Returns the questions of a catalog.
     */
    @GET
    @Path("/catalogs/{catalogId}/questions/")
    OrdsQuestionList getQuestions(@PathParam("catalogId") long catalogId);

    /**
     * Create a catalog.
     */
    @POST
    @Path("/catalogs/")
    Response createCatalog(OrdsCatalogCreateRequest request);

    /**
     * Trailing slashes in these paths are sent exactly as written, so removing one changes the
     * request URL.
     */
    @POST
    @Path("/catalogs/{catalogId}/categories/")
    Response createCategory(@PathParam("catalogId") long catalogId, OrdsCategoryCreateRequest request);

    @POST
    @Path("/categories/{categoryId}/questions/")
    Response createQuestion(@PathParam("categoryId") long categoryId, OrdsQuestionCreateRequest request);

    /**
     * GET /catalogs/{ID}/generation-status
     * Retrieve current catalog generation status.
     */
    @GET
    @Path("/catalogs/{catalogId}/generation-status")
    OrdsCatalogStatusResponse getCatalogStatus(@PathParam("catalogId") long catalogId);

    /**
     * PUT /catalogs/{ID}/generation-status
     * Update catalog generation status.
     */
    @PUT
    @Path("/catalogs/{catalogId}/generation-status")
    Response updateCatalogStatus(
            @PathParam("catalogId") long catalogId,
            OrdsCatalogStatusUpdateRequest request);

    // --- Project Management ---

    @GET
    @Path("/projects/{projectId}")
    OrdsProject getProject(@PathParam("projectId") long projectId);

    /**
     * Start and complete are POST calls with no request body. The path alone identifies the
     * project.
     */
    @POST
    @Path("/projects/{projectId}/start")
    Response startProject(@PathParam("projectId") long projectId);

    @PUT
    @Path("/projects/{projectId}/progress")
    Response updateProgress(@PathParam("projectId") long projectId, ProgressRequest request);

    @POST
    @Path("/projects/{projectId}/complete")
    Response completeProject(@PathParam("projectId") long projectId);

    // --- Documents ---

    @GET
    @Path("/projects/{projectId}/documents/")
    OrdsDocumentList getDocuments(@PathParam("projectId") long projectId);

    /**
     * Overrides the interface-wide JSON accept type so that a file of any format can be returned.
     * The caller reads the raw content from the Response and should close it.
     */
    @GET
    @Path("/documents/{docId}/file")
    @Produces(MediaType.WILDCARD)
    Response downloadFile(@PathParam("docId") long docId);

    // --- Texts ---

    @GET
    @Path("/documents/{docId}/texts")
    OrdsDocumentTexts getTexts(@PathParam("docId") long docId);

    @PUT
    @Path("/documents/{docId}/texts")
    Response updateTexts(@PathParam("docId") long docId, TextsRequest request);

    // --- Results ---

    @POST
    @Path("/projects/{projectId}/results")
    Response saveResult(@PathParam("projectId") long projectId, ResultRequest request);

    /**
     * Takes no question or document filter, so it removes the results of the whole project.
     */
    @DELETE
    @Path("/projects/{projectId}/results")
    Response deleteResults(@PathParam("projectId") long projectId);

    // --- AI Cost Logging ---

    @POST
    @Path("/ai-costs")
    Response logAiCost(AiCostRequest request);
}
