package com.bridatro.acs.api.value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A login of an ACS identity: the means by which it authenticates in a
 * context (username, IP range, referer, external id). Credentials are never
 * carried by this value. Also used as the template of an
 * {@link com.bridatro.acs.api.value.query.AuthenticationQuery}, where a null
 * field matches anything.
 */
public class Login implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id = null;

    private String context = null;

    private String username = null;

    private LoginState state = null;

    private Map<String, String> properties = new HashMap<String, String>();

    public Login()
    {
    }

    /**
     * @return the stable id of the login in the ACS
     */
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public LoginState getState()
    {
        return state;
    }

    public void setState(LoginState state)
    {
        this.state = state;
    }

    /**
     * @return the value of the property (e.g. "role"), or null if absent
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    @Override
    public String toString()
    {
        return "Login[id=" + id + ", context=" + context + ", username="
                + username + ", state=" + state + "]";
    }
}
