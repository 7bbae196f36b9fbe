package zalsalin.truebar.client.model;

/**
 *
 * @param clientCode code of the client.
 * @param sessionName name of the session.
 */
public record Metadata(String clientCode, String sessionName) {

}
