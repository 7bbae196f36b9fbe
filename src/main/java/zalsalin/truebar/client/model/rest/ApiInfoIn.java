/*
 * Carries service metadata from a REST call: name, version, build time and documentation paths.
 */
package zalsalin.truebar.client.model.rest;

import java.time.ZonedDateTime;

public record ApiInfoIn(
        String name,
        String version,
        ZonedDateTime buildDate,
        String apiDocsPath,
        String swaggerUiPath) {
}
