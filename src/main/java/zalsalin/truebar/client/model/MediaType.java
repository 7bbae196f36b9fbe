/*
 * Enum pairing each media type with its MIME string, which the multipart publisher writes as each
 * part's Content-Type.
 */
package zalsalin.truebar.client.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MediaType {

    APPLICATION_JSON("application/json"),
    APPLICATION_OCTET_STREAM("application/octet-stream");

    private final String value;

}
