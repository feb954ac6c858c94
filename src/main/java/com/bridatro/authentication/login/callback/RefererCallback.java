package com.bridatro.authentication.login.callback;

import java.net.URI;
import java.net.URISyntaxException;

import javax.security.auth.callback.Callback;

public class RefererCallback implements Callback {

  private static final String JSESSIONID = ";jsessionid=";
  private URI referer;

  /**
   * Empty default constructor
   */
  public RefererCallback() {
    super();

  }

  /**
   * @param uriReferer the referrer URI
   */
  public void setReferer(URI uriReferer) {
    // Stored without any ";jsessionid=" part, e.g. "/a/b;jsessionid=X?q=1" becomes "/a/b?q=1".
    referer = uriReferer == null ? null : strippedURI(uriReferer);
  }

  /**
   * @return referrer URI.
   */
  public URI getReferer() {
    return referer;
  }

  /**
   * Build a string representation of this object.
   *
   * @return the string representation.
   *
   */
  public String toString() {
    return super.toString() + ": " + referer;
  }


  /*
   * strip the jsessionid from the URI value and return a "cleaned" URI.
   * If the URI doesn't contain a jsessionid, then the same URI is returned.
   */
  private URI strippedURI(URI uri) {

    String uriString = uri.toString();
    int i = uriString.indexOf(JSESSIONID);
    // Text from the marker up to the query is dropped and the query is kept. If the result fails
    // to parse, the original URI is returned.
    if (i > -1) {
      String stripped = uriString.substring(0, i);
      int idx = uriString.indexOf('?');
      if (idx != -1) {
        stripped = stripped + uriString.substring(idx);
      }
      try {
        uri = new URI(stripped);
      } catch (URISyntaxException uSE) {
        // should never happen
      }
    }
    return uri;
  }
}
