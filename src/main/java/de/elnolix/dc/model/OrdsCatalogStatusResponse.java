package de.elnolix.dc.model;

/** Response of getCatalogStatus. */
public class OrdsCatalogStatusResponse {
}
