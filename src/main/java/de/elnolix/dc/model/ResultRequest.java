/*
 * Carries one result for a question on a document: an answer text, numeric score, deviation and
 * warning values, a type and a comment. It can be built empty and filled through setters, or
 * filled at once through the full constructor; either way nothing is validated.
 */
package de.elnolix.dc.model;

public class ResultRequest {

    private Long questionId;
    private Long docId;
    private String answer;
    private Integer score;
    private String resultType;
    private Integer deviation;
    /**
     * An Integer rather than a boolean, stored as given without a range check.
     */
    private Integer warning;
    /**
     * Free text with no length check, and it may be null.
     */
    private String theComment;

    public ResultRequest() {}

    /**
     * The arguments are positional: swapping questionId and docId, or any of the Integer values
     * score, deviation and warning, still compiles and silently stores the values in the wrong
     * fields.
     */
    public ResultRequest(Long questionId, Long docId, String answer, Integer score,
                         String resultType, Integer deviation, Integer warning, String theComment) {
        this.questionId = questionId;
        this.docId = docId;
        this.answer = answer;
        this.score = score;
        this.resultType = resultType;
        this.deviation = deviation;
        this.warning = warning;
        this.theComment = theComment;
    }

    public Long getQuestionId() { return questionId; }
    public void setQuestionId(Long questionId) { this.questionId = questionId; }

    public Long getDocId() { return docId; }
    public void setDocId(Long docId) { this.docId = docId; }

    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }

    public Integer getScore() { return score; }
    public void setScore(Integer score) { this.score = score; }

    public String getResultType() { return resultType; }
    public void setResultType(String resultType) { this.resultType = resultType; }

    public Integer getDeviation() { return deviation; }
    public void setDeviation(Integer deviation) { this.deviation = deviation; }

    public Integer getWarning() { return warning; }
    public void setWarning(Integer warning) { this.warning = warning; }

    public String getTheComment() { return theComment; }
    public void setTheComment(String theComment) { this.theComment = theComment; }
}
