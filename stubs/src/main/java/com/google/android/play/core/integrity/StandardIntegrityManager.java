// Stand-in for Google Play's StandardIntegrityManager. It answers unpaid: a token request fails
// unless a test's own call has set PlayIntegrityStandIn to issue tokens.
package com.google.android.play.core.integrity;

import ai.asleep.stubs.PlayIntegrityStandIn;
import com.google.android.gms.tasks.Task;

public final class StandardIntegrityManager {
    StandardIntegrityManager() {
    }

    /**
     * Unlike Play services, this always succeeds and ignores the request, so the cloud project
     * number never affects the outcome.
     */
    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        return Task.forResult(new StandardIntegrityTokenProvider());
    }

    public static final class PrepareIntegrityTokenRequest {
        private PrepareIntegrityTokenRequest() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest();
            }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            // The token is a random UUID recorded against the request hash, not a token Google's
            // servers could decode.
            String token = PlayIntegrityStandIn.issue(request.requestHash);
            if (token == null) {
                // Play services reports such failures as a StandardIntegrityException; this stub
                // uses an IllegalStateException instead.
                return Task.forException(new IllegalStateException("The app is not licensed by Google Play."));
            }
            return Task.forResult(new StandardIntegrityToken(token));
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
