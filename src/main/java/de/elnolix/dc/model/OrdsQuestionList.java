package de.elnolix.dc.model;

import java.util.List;

/**
 * Questions of a catalog as returned by getQuestions. ORDS wraps collections in an "items" array.
 */
public class OrdsQuestionList {

    private List<OrdsQuestion> items;

    public OrdsQuestionList() {}

    public List<OrdsQuestion> getItems() { return items; }
    public void setItems(List<OrdsQuestion> items) { this.items = items; }
}
