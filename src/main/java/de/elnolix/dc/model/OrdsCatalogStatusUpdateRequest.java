package de.elnolix.dc.model;

/** Request body for updateCatalogStatus. */
public class OrdsCatalogStatusUpdateRequest {
}
