package com.bridatro.email;

import com.bridatro.format.SingleTransformationParameters;

/**
 * An e-mail together with the template and values its body is made from.
 */
public class FormattingEmailTO {

    private final SimpleEmail email;

    private final SingleTransformationParameters parameters;

    public FormattingEmailTO(SimpleEmail email, SingleTransformationParameters parameters) {
        this.email = email;
        this.parameters = parameters;
    }

    SimpleEmail getEmail() {
        return email;
    }

    SingleTransformationParameters getParameters() {
        return parameters;
    }
}
