package de.elnolix.dc.model;

/** Request body for createQuestion. */
public class OrdsQuestionCreateRequest {
}
