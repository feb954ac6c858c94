package com.bridatro.user;

/**
 * Raised by the user management bean when a user or login cannot be registered, updated or
 * removed.
 */
public class UserManagementException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UserManagementException(String message)
    {
        super(message);
    }

    public UserManagementException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
