package com.quaralia.mailer;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** Answers the SMTP server's login with the Mailer's username and password. */
class SMTPAuthenticator extends Authenticator {
    private PasswordAuthentication authentication;

    SMTPAuthenticator (String username, String password) {
        authentication = new PasswordAuthentication(username, password);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }
}
