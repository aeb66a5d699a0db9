package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the authorize/token reply. The receipt time and the header are set by the client.
 */
public class AuthToken {
    @SerializedName("access_token")
    private String accessToken;

    /**
     * Seconds the token stays valid after its receipt.
     */
    @SerializedName("expires_in")
    public long expiresIn;

    /**
     * transient, so Gson neither reads nor writes these; the client sets them after parsing.
     */
    public transient long timestamp;
    private transient String authHeader;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }
}
