/*
 * Error body read from the service: an id, a timestamp and a message.
 */
package zalsalin.truebar.client.model.rest;

import java.time.ZonedDateTime;

public record TruebarErrorIn(
        String id,
        ZonedDateTime timestamp,
        String message) {
}
