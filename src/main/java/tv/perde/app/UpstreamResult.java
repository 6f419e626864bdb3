package tv.perde.app;

/**
 * What an upstream request gave: the status, a label (the final URL, or the error's reason) and a
 * payload (the open HttpURLConnection, or the error's message).
 */
public final class UpstreamResult {
    public int status;
    public String label;
    public Object payload;

    public UpstreamResult() {
    }

    public UpstreamResult(int status, String label, String payload) {
        this.status = status;
        this.label = label;
        this.payload = payload;
    }
}
