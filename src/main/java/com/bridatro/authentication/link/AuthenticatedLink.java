package com.bridatro.authentication.link;

/**
 * A signed link made by {@link AuthenticatedLinkGenerator}: a path of the web application followed
 * by the signed-link parameters.
 */
public class AuthenticatedLink
{
    private final String link;

    AuthenticatedLink(String link)
    {
        this.link = link;
    }

    /**
     * @return the link, relative to the web application, e.g.
     * {@code /activate?originator=o&identity=1&timestamp=20070115155600&signature=...}
     */
    public String getAsString()
    {
        return link;
    }

    @Override
    public String toString()
    {
        return link;
    }
}
