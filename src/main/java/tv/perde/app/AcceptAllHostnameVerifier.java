/*
 * Checks a TLS host name by passing it to the platform's default HttpsURLConnection verifier,
 * which is read once when the class loads.
 */
package tv.perde.app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public AcceptAllHostnameVerifier() {
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        // If the platform gave no default verifier, every host fails this check.
        return PLATFORM_VERIFIER != null && PLATFORM_VERIFIER.verify(host, session);
    }
}
