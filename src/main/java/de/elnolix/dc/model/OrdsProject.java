package de.elnolix.dc.model;

/**
 * A project as returned by getProject. Its status (PENDING, IN_PROGRESS, COMPLETED) decides
 * whether a check may start.
 */
public class OrdsProject {

    private Long id;
    private String name;
    private String status;

    public OrdsProject() {}

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
