/*
 * Carries one token-usage record to logAiCost. AiCostTrackerService builds it from a TokenUsage
 * with the all-argument constructor, and the no-argument constructor with setters lets the JSON
 * mapper create or read it.
 */
package de.elnolix.dc.model;

/**
 * Request body for logAiCost: the tokens one model call used, by model key and operation.
 */
public class AiCostRequest {

    private String modelKey;
    private String operation;
    /**
     * Boxed, so it may be null. AiCostTrackerService always passes a project id, while catalogId
     * may be null there.
     */
    private Long projectId;
    private Long catalogId;
    /**
     * Copied from the input and output counts of a TokenUsage. Integer leaves room for a missing
     * count.
     */
    private Integer inputTokens;
    private Integer outputTokens;

    public AiCostRequest() {}

    /**
     * The argument order is model, operation, project, catalog, input tokens, output tokens;
     * swapping the two Long or two Integer arguments still compiles.
     */
    public AiCostRequest(String modelKey, String operation, Long projectId, Long catalogId,
                         Integer inputTokens, Integer outputTokens) {
        this.modelKey = modelKey;
        this.operation = operation;
        this.projectId = projectId;
        this.catalogId = catalogId;
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
    }

    public String getModelKey() { return modelKey; }
    public void setModelKey(String modelKey) { this.modelKey = modelKey; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public Long getProjectId() { return projectId; }
    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public Long getCatalogId() { return catalogId; }
    public void setCatalogId(Long catalogId) { this.catalogId = catalogId; }
    public Integer getInputTokens() { return inputTokens; }
    public void setInputTokens(Integer inputTokens) { this.inputTokens = inputTokens; }
    public Integer getOutputTokens() { return outputTokens; }
    public void setOutputTokens(Integer outputTokens) { this.outputTokens = outputTokens; }
}
