/*
 * Holds one question together with the details of its category in a mutable bean with no logic,
 * validation or defaults. It is created empty through the no-arg constructor and filled through
 * setters, so every field stays null until set.
 */
package de.elnolix.dc.model;

public class OrdsQuestion {

    /**
     * Boxed types let a missing value stay null instead of turning into 0.
     */
    private Long questionId;
    /**
     * Each question carries its own copy of the category id, name, description and order, and
     * nothing here keeps the copies of two questions in one category in step.
     */
    private Long categoryId;
    private String categoryName;
    private String categoryDescription;
    private Integer categoryOrderNr;
    private String questionText;
    private String evaluationType;
    /**
     * Stored as given, with null (not set) kept distinct from 0.
     */
    private Integer threshold;
    private String resultHandling;
    /**
     * Both example texts are free strings with no checks.
     */
    private String example0Percent;
    private String example100Percent;
    private Integer orderNr;
    /**
     * Only stored and returned; nothing in this class changes it.
     */
    private Integer rowVersion;

    public OrdsQuestion() {}

    public Long getQuestionId() { return questionId; }
    public void setQuestionId(Long questionId) { this.questionId = questionId; }

    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }

    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

    public String getCategoryDescription() { return categoryDescription; }
    public void setCategoryDescription(String categoryDescription) { this.categoryDescription = categoryDescription; }

    public String getQuestionText() { return questionText; }
    public void setQuestionText(String questionText) { this.questionText = questionText; }

    public String getEvaluationType() { return evaluationType; }
    public void setEvaluationType(String evaluationType) { this.evaluationType = evaluationType; }

    public Integer getThreshold() { return threshold; }
    public void setThreshold(Integer threshold) { this.threshold = threshold; }

    public String getResultHandling() { return resultHandling; }
    public void setResultHandling(String resultHandling) { this.resultHandling = resultHandling; }

    public String getExample0Percent() { return example0Percent; }
    public void setExample0Percent(String example0Percent) { this.example0Percent = example0Percent; }

    public String getExample100Percent() { return example100Percent; }
    public void setExample100Percent(String example100Percent) { this.example100Percent = example100Percent; }

    public Integer getCategoryOrderNr() { return categoryOrderNr; }
    public void setCategoryOrderNr(Integer categoryOrderNr) { this.categoryOrderNr = categoryOrderNr; }

    public Integer getOrderNr() { return orderNr; }
    public void setOrderNr(Integer orderNr) { this.orderNr = orderNr; }

    public Integer getRowVersion() { return rowVersion; }
    public void setRowVersion(Integer rowVersion) { this.rowVersion = rowVersion; }
}
