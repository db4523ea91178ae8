package de.elnolix.dc.model;

import java.util.List;

/**
 * Documents of a project as returned by getDocuments. ORDS wraps collections in an "items" array.
 */
public class OrdsDocumentList {

    private List<OrdsDocument> items;

    public OrdsDocumentList() {}

    public List<OrdsDocument> getItems() { return items; }
    public void setItems(List<OrdsDocument> items) { this.items = items; }
}
