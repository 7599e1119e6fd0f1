/*
 * Builds the HTTP clients used for shared-key sign-on. One client fetches a shared key for a
 * target URL; the other's URL carries the user ID and a password cipher computed from the stored
 * credentials and that key. Either client can be replaced by a preset instance through the
 * setters, in which case the URL arguments are ignored.
 */
package ca.syberia.web;

import ca.syberia.web.security.ClientInfo;
import ca.syberia.web.security.LocalCredentials;
import ca.syberia.web.security.SecurityUtils;
import ca.syberia.web.security.SharedKeyServlet;
import ca.syberia.web.security.WebUserRealm;

import java.io.IOException;

public class AuthenticatingClientFactory {

  private LocalCredentials m_userCredentials;

  // when set, these are returned instead of freshly created clients
  private GenericHttpClient m_authenticatingClient = null;
  private GenericHttpClient m_keySource = null;

  /**
   * Credentials are required because every authenticating URL embeds the user ID and a cipher
   * derived from them.
   */
  protected AuthenticatingClientFactory(LocalCredentials userCredentials) {
    if (userCredentials == null) {
      throw new IllegalArgumentException("userCredentials must not be null");
    }
    m_userCredentials = userCredentials;
  }

  protected AuthenticatingClientFactory() {
    // Uses the credentials of the currently authenticated client; a null result is rejected by the
    // constructor above.
    this(ClientInfo.getAuthenticatedClient());
  }

  protected void setAuthenticatingClient(GenericHttpClient authenticatingClient) {
    m_authenticatingClient = authenticatingClient;
  }

  protected void setKeySourceClient(GenericHttpClient keySource) {
    m_keySource = keySource;
  }

  protected GenericHttpClient getKeySourceClient(String url) throws IOException {
    if (m_keySource != null) {
      return m_keySource;
    }
    // The key endpoint is derived from the target URL by SharedKeyServlet.getKeyUrl.
    return new HttpClient(SharedKeyServlet.getKeyUrl(url));
  }

  protected GenericHttpClient getAuthenticatingClient(String connectToUrl, String sharedKey)
      throws IOException {
    if (m_authenticatingClient != null) {
      return m_authenticatingClient;
    }
    return new HttpClient(getAuthenticatingURL(connectToUrl, sharedKey));
  }

  protected String getAuthenticatingURL(String connectToUrl, String sharedKey) {
    StringBuffer answer = new StringBuffer(connectToUrl);
    if (connectToUrl.indexOf("?") < 0) {
      answer.append("?");
    } else {
      answer.append("&");
    }
    answer.append(WebUserRealm.USERID);
    answer.append("=");
    answer.append(m_userCredentials.getUserID());
    answer.append("&");
    answer.append(WebUserRealm.PWCIPHER);
    answer.append("=");
    answer.append(SecurityUtils.doClientSideEncryption(m_userCredentials, sharedKey));
    return answer.toString();
  }
}
