package de.elnolix.dc.model;

/**
 * One answer of the model to a question, read from its JSON reply (question_id, answer, score,
 * result_type, the_comment). All fields may be missing from the reply and stay null then.
 */
public class EvaluationResult {

    private Long questionId;
    private String answer;
    private Integer score;
    private String resultType;
    private String theComment;

    public EvaluationResult() {}

    public Long getQuestionId() { return questionId; }
    public void setQuestionId(Long questionId) { this.questionId = questionId; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
    public Integer getScore() { return score; }
    public void setScore(Integer score) { this.score = score; }
    public String getResultType() { return resultType; }
    public void setResultType(String resultType) { this.resultType = resultType; }
    public String getTheComment() { return theComment; }
    public void setTheComment(String theComment) { this.theComment = theComment; }
}
