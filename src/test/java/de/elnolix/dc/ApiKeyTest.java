/*
 * Starts the application with an API key set through a test profile. It checks that the health
 * endpoint stays open without a key, while the check endpoint answers 401 to a missing or wrong
 * X-API-KEY header and 202 to the configured key. The ORDS client is mocked, so the accepted
 * request runs against stub data.
 */
package de.elnolix.dc;

import de.elnolix.dc.client.OrdsClient;

import io.quarkus.test.InjectMock;
import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.QuarkusTestProfile;
import io.quarkus.test.junit.TestProfile;

import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.is;

@QuarkusTest
@TestProfile(ApiKeyTest.WithKey.class)
class ApiKeyTest {

    public static class WithKey implements QuarkusTestProfile {
        @Override
        public Map<String, String> getConfigOverrides() {
            // The configured key that only the last request sends.
            return Map.of("dc.api.key", "geheim");
        }
    }

    @InjectMock @RestClient OrdsClient ords;

    @Test
    void keyIsRequiredExceptForHealth() {
        // Stubs the ORDS client so the processing started by the accepted request runs against
        // mock data.
        TestData.ords(ords, "COMPLETED", List.of());
        given().get("/check/health").then().statusCode(200).body("status", is("UP"));
        given().post("/check/1").then().statusCode(401)
                .body("error", is("Ungültiger oder fehlender API-Key")).body("header", is("X-API-KEY"));
        given().header("X-API-KEY", "falsch").post("/check/1").then().statusCode(401);
        given().header("X-API-KEY", "geheim").post("/check/1").then().statusCode(202);
    }
}
