package de.elnolix.dc.model;

/** Request body for createCatalog. */
public class OrdsCatalogCreateRequest {
}
