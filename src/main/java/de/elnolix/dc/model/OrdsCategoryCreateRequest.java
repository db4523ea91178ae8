package de.elnolix.dc.model;

/** Request body for createCategory. */
public class OrdsCategoryCreateRequest {
}
