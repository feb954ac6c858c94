package com.bridatro.format;

/**
 * A template could not be found, parsed or merged.
 */
public class FormatterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatterException(String message) {
        super(message);
    }

    public FormatterException(String message, Throwable cause) {
        super(message, cause);
    }
}
