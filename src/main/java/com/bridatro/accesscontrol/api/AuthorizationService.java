package com.bridatro.accesscontrol.api;

import com.bridatro.user.AuthenticatedSubject;

import java.util.Map;

/**
 * Decides whether a subject may perform an operation on an operand. An instance holds the
 * question asked, so it is used by one caller at a time.
 */
public interface AuthorizationService
{
    /**
     * @param subject the subject asking
     */
    void setSubject(AuthenticatedSubject subject);

    /**
     * @param operation the description of the operation, e.g. <code>{"service": name}</code>
     */
    void setOperation(Map<String,String> operation);

    /**
     * @param operand the description of the operand, e.g. <code>{"itemid": id}</code> or empty
     */
    void setOperand(Map<String,String> operand);

    /**
     * @return true if the subject may perform the operation on the operand
     */
    boolean isAuthorized();
}
