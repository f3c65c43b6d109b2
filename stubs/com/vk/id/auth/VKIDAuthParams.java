/*
 * Carries the sign-in state, code challenge and scopes; build() leaves any unset field null.
 */
package com.vk.id.auth;

import java.util.Set;

/**
 * Stand-in for the VK ID SDK's sign-in parameters.
 */
public final class VKIDAuthParams {
    public final String state;
    public final String codeChallenge;
    public final Set<String> scopes;

    public VKIDAuthParams(String state, String codeChallenge, Set<String> scopes) {
        this.state = state;
        this.codeChallenge = codeChallenge;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String state;
        private String codeChallenge;
        private Set<String> scopes;

        public void setState(String state) {
            this.state = state;
        }

        public void setCodeChallenge(String codeChallenge) {
            this.codeChallenge = codeChallenge;
        }

        public void setScopes(Set<String> scopes) {
            this.scopes = scopes;
        }

        public VKIDAuthParams build() {
            return new VKIDAuthParams(state, codeChallenge, scopes);
        }
    }
}
