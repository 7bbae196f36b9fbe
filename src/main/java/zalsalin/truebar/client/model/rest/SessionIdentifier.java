/*
 * Wraps a session's numeric id as a single-field record.
 */
package zalsalin.truebar.client.model.rest;

public record SessionIdentifier(
        long id
) {

}
