/*
 * With no API key configured, the check endpoint refuses requests that have no header and also
 * requests with an empty header.
 */
package de.elnolix.dc;

import io.quarkus.test.junit.QuarkusTest;

import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;

@QuarkusTest
class ApiKeyUnsetTest {

    @Test
    void withoutConfiguredKeyRequestsAreRefused() {
        given().post("/check/1").then().statusCode(401);
        given().header("X-API-KEY", "").post("/check/1").then().statusCode(401);
    }
}
