/*
 * Carries a progress update: a number, the current phase, the document and question being worked
 * on, and an estimated completion time. Its three constructors fill none, one or all of these
 * fields, and setters can change any of them afterwards.
 */
package de.elnolix.dc.model;

public class ProgressRequest {

    private Integer progress;
    private String currentPhase;
    private Long currentDocId;
    private Long currentQuestionId;
    /**
     * Held as a plain string; no format is parsed or checked here.
     */
    private String estimatedCompletionAt;

    public ProgressRequest() {}

    /**
     * Every field but progress stays null; because the parameter is a primitive int, this
     * constructor cannot set progress to null.
     */
    public ProgressRequest(int progress) {
        this.progress = progress;
    }

    /**
     * The ids are boxed and may be null, but progress is again an int and is boxed on assignment.
     */
    public ProgressRequest(int progress, String currentPhase, Long currentDocId,
                           Long currentQuestionId, String estimatedCompletionAt) {
        this.progress = progress;
        this.currentPhase = currentPhase;
        this.currentDocId = currentDocId;
        this.currentQuestionId = currentQuestionId;
        this.estimatedCompletionAt = estimatedCompletionAt;
    }

    public Integer getProgress() { return progress; }
    public void setProgress(Integer progress) { this.progress = progress; }

    public String getCurrentPhase() { return currentPhase; }
    public void setCurrentPhase(String currentPhase) { this.currentPhase = currentPhase; }

    public Long getCurrentDocId() { return currentDocId; }
    public void setCurrentDocId(Long currentDocId) { this.currentDocId = currentDocId; }

    public Long getCurrentQuestionId() { return currentQuestionId; }
    public void setCurrentQuestionId(Long currentQuestionId) { this.currentQuestionId = currentQuestionId; }

    public String getEstimatedCompletionAt() { return estimatedCompletionAt; }
    public void setEstimatedCompletionAt(String estimatedCompletionAt) { this.estimatedCompletionAt = estimatedCompletionAt; }
}
