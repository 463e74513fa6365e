// Stand-in for the Facebook SDK's access token (not the real library): the token and the profile that
// the login result named, which the me-request answers from.
package com.facebook;

public class AccessToken {
    final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
