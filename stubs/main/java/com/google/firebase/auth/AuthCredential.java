// Stand-in for Firebase Auth's credential (not the real library): the provider, the user it names and
// the email it carries (subject null when the token names no user).
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String subject;
    final String email;

    AuthCredential(String providerId, String subject, String email) {
        this.providerId = providerId;
        this.subject = subject;
        this.email = email;
    }
}
