package com.bridatro.acs.api.value;

/**
 * State of a login in the ACS. The names are the state strings of the ACS data,
 * so a state string converts with <code>valueOf</code>.
 */
public enum LoginState
{
    ENABLED,
    DISABLED
}
