package zalsalin.truebar.client.model;

import zalsalin.truebar.client.misc.Utils;

/**
 *
 * @param useSSL if the service is using ssl or not.
 * @param serviceHost is the domain or ip to contact the service; must not be null or blank.
 * @param servicePort is the service port, e.g. 80, 443.
 * @param requestTimeoutMs global timeout for requests to the service.
 */
public record ServiceParameters(boolean useSSL, String serviceHost, int servicePort, int requestTimeoutMs) {

    /**
     * Throws IllegalArgumentException rather than storing bad input. The host needs non-whitespace
     * text, the port must be 1..65535, and the timeout must be at least 1 ms.
     */
    public ServiceParameters(boolean useSSL, String serviceHost, int servicePort, int requestTimeoutMs) {
        this.useSSL = useSSL;
        if (isValidHostname(serviceHost)) {
            this.serviceHost = serviceHost;
        } else {
            throw new IllegalArgumentException("'serviceHost' must not be null or empty");
        }
        if (isValidPort(servicePort)) {
            this.servicePort = servicePort;
        } else {
            throw new IllegalArgumentException("'servicePort' must be a valid TCP port.");
        }
        if (0 < requestTimeoutMs) {
            this.requestTimeoutMs = requestTimeoutMs;
        } else {
            throw new IllegalArgumentException("'requestTimeoutMs' must be greater that 0.");
        }
    }

    private static boolean isValidHostname(String value) {
        return !Utils.isNullOrEmpty(value);
    }

    private static boolean isValidPort(int value) {
        // Excludes port 0 and anything above 65535, the largest TCP port.
        return 0 < value && value < 65_536;
    }

}
