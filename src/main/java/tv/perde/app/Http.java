package tv.perde.app;

import java.util.Map;

/**
 * Holds the HTTP types shared by the local server and the pair server.
 */
public final class Http {

    /**
     * One request as ProxyServer.parseRequest reads it. Header names are kept in lower case, and
     * query values are already URL-decoded.
     */
    public static final class HttpRequest {
        public String method;
        public String path;
        public Map<String, String> headers;
        public Map<String, String> query;

        /** The header's value, or null when it is absent; name must be lower case. */
        public String header(String name) {
            return headers.get(name);
        }

        /** The query value, or "" when it is absent. */
        public String param(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        /** The query value, or null when it is absent. */
        public String query(String name) {
            return query.get(name);
        }
    }
}
