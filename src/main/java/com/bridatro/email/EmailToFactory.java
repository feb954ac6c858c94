package com.bridatro.email;

/**
 * Makes the e-mail transfer objects.
 */
public class EmailToFactory {

    public EmailToFactory() {
    }

    public SimpleEmail getSimpleEmail() {
        return new SimpleEmail();
    }
}
