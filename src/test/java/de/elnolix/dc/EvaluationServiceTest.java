/*
 * Exercises the evaluation service with the main chat model and the ORDS client mocked. One test
 * feeds in a batch reply and checks how results are repaired and completed. The other checks that
 * a model call is reported to ORDS as a cost entry with its token counts.
 */
package de.elnolix.dc;

import de.elnolix.dc.client.OrdsClient;
import de.elnolix.dc.model.AiCostRequest;
import de.elnolix.dc.model.EvaluationResult;
import de.elnolix.dc.service.EvaluationService;

import dev.langchain4j.model.chat.ChatLanguageModel;

import io.quarkus.test.InjectMock;
import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@QuarkusTest
class EvaluationServiceTest {

    @InjectMock @RestClient OrdsClient ords;
    @InjectMock @Named("main") ChatLanguageModel mainModel;
    @Inject EvaluationService evaluationService;

    @Test
    void batchDerivesInvalidResultTypesAndFillsMissingQuestions() {
        // The JSON array is preceded by other text and names an unknown result type, GUT. The
        // parser must therefore find the array, and the result type must be derived from the
        // score.
        when(mainModel.generate(anyList())).thenReturn(TestData.reply(
                "Ergebnis: [{\"question_id\": 101, \"answer\": \"kaum\", \"score\": 20, \"result_type\": \"GUT\"}]"));

        Map<Long, EvaluationResult> results = evaluationService.evaluateBatch(
                List.of(TestData.question(101, 70, "ABWEICHUNG"), TestData.question(102, 70, "HINWEIS")), "Text", 1);

        assertEquals("NOK", results.get(101L).getResultType(), "20 is below half of the threshold 70");
        assertEquals("kaum", results.get(101L).getAnswer());
        // Question 102 is absent from the reply, so it gets a placeholder result: UNKLAR, score 0
        // and a fixed answer.
        assertEquals("UNKLAR", results.get(102L).getResultType());
        assertEquals(0, results.get(102L).getScore());
        assertEquals("Frage wurde im Batch nicht beantwortet.", results.get(102L).getAnswer());
    }

    @Test
    void modelCallIsLoggedAsAiCost() {
        when(mainModel.generate(anyList())).thenReturn(TestData.reply("Hallo"));

        // The stubbed reply comes back unchanged as the translation.
        assertEquals("Hallo", evaluationService.translate("Hello", 5));

        ArgumentCaptor<AiCostRequest> cost = ArgumentCaptor.forClass(AiCostRequest.class);
        verify(ords).logAiCost(cost.capture());
        // 11 and 7 are the token counts that TestData.reply attaches to every reply; 5 is the
        // value passed to translate.
        assertEquals(List.of("main", "TRANSLATE", 5L, 11, 7), List.of(cost.getValue().getModelKey(),
                cost.getValue().getOperation(), cost.getValue().getProjectId(),
                cost.getValue().getInputTokens(), cost.getValue().getOutputTokens()));
    }
}
