/*
 * Authenticates users against an in-memory map from user name to LocalCredentials, filled from a
 * properties stream when the object is built. The default source is the saved users file if it
 * exists, otherwise the bundled template. singleKeyAuthenticate first accepts a pre-authenticated
 * request; otherwise it hands the stored and proposed credentials to the Authenticator together
 * with the session's shared key from MasterKeyHolder. On success it records the client in the
 * session. The servlet-container authenticate entry point delegates to it, and save writes the map
 * back to the users file.
 */
package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.UserRealm;

/**
 * The nmx main realm.  Supports multiple users.  Utilizes an MD5 hash
 */
public class NmxRealm implements NmxUserRealm, UserRealm  {

	/**
	 * Keyed by user name; loading or putting a name that already exists replaces its entry, and
	 * HashMap.put returns the replaced one.
	 */
	private final HashMap<String, LocalCredentials> m_userToCredentials = new HashMap<String, LocalCredentials>();
	
	/**
	 * setAuthenticator can replace this default; both authentication paths use whatever is set at
	 * call time.
	 */
	private Authenticator m_clientAuthenticator = new ClientAuthenticator();

	/**
	 * The default load from the system file users.txt.  If not present then it loads the template file users.txt.template
	 * @throws IOException 
	 */
	protected NmxRealm() throws IOException {
		this(getDefaultDataSource());
	}
	
	/**
	 * Load from the data source (users.txt)
	 * @param dataSource the data to load from
	 * @throws IOException 
	 */
	protected NmxRealm(InputStream dataSource) throws IOException {
		load(dataSource);
	}
	
	public static InputStream getNoUsersStream() {
		// A lone space parses as a blank properties line, so the realm starts with no users.
		return new ByteArrayInputStream(new byte[] {' '});
	}

	public static NmxRealm getEmptyRealm() throws IOException {
		return new NmxRealm(getNoUsersStream());
	}

	public String getName() {
		return NAME;
	}

	public Principal singleKeyAuthenticate(HttpServletRequest servletRequest) {
		// Without a cipher parameter, userCypher.toString() throws inside the try, so the result
		// is null unless the user is pre-authenticated.
		return singleKeyAuthenticate(servletRequest.getParameter(USERID), servletRequest.getParameter(PWCIPHER), servletRequest);
	}

	/**
	 * Single Key authentication test that takes advantage of the MasterKeyHolder mechanism for keeping the password secure.
	 * @param username
	 * @param userCypher
	 * @param servletRequest
	 * @return null if authentication fails.  Authenticated user otherwise.
	 */
	public Principal singleKeyAuthenticate(String username, Object userCypher, HttpServletRequest servletRequest) {
		// This lookup runs outside the try; an unknown name, including null, is logged and yields
		// null.
		LocalCredentials userCredentials = getCredentials(username);
		try {
			if (userCredentials == null) {
				Log.warning(this, 2, "Bad username provided "+username);
				return null;
			}
			// A pre-authenticated request skips the cipher check, and tryPreAuthentication has
			// already updated the session.
			if (tryPreAuthentication(userCredentials, servletRequest)) {
				return userCredentials;
			}
			Credentials proposedCredentials = new Credentials(username, userCypher.toString());
			// Fetching the key creates it for this session on first use.
			MasterKeyHolder.SharedKey key = getMyKey(servletRequest);
			if (m_clientAuthenticator.singleKeyAuthenticate(userCredentials, proposedCredentials, key)) {
				// Only a successful check records the client in the session.
				updateUserInSystem(userCredentials, servletRequest);
				return userCredentials;
			}
			Log.warning(this, 3, "User login failed for: "+username);
		} catch (Exception e) {
			Log.error(this, 4, "Unable to authenticate "+username, e);
		}
		
		// failed
		return null;
	}
	
	private LocalCredentials getLocalCredentials(Credentials userCredentials) {
		return getCredentials(userCredentials.getUserID());
	}

	private boolean tryPreAuthentication(Credentials userCredentials, HttpServletRequest servletRequest) {
		if (SecurityUtils.isUserPreauthenticated(servletRequest, userCredentials.getUserID())) {
			updateUserInSystem(getLocalCredentials(userCredentials), servletRequest);
			return true;
		}
		getSecurityLocator().getSecurityService();
		return false;
	}

	protected void setAuthenticator(Authenticator theAuthenticator) {
		m_clientAuthenticator = theAuthenticator;
	}

	private MasterKeyHolder.SharedKey getMyKey(HttpServletRequest servletRequest) {
		return getSecurityLocator().getSharedKeyHolder().getSharedKey(servletRequest.getSession());
	}
	
	private static SecurityLocator getSecurityLocator() {
		return (SecurityLocator)GlobalServiceLocator.getServiceLocator();
	}
	
	public Principal authenticate(String username, Object credentials, HttpRequest request) {
		return singleKeyAuthenticate(username, credentials, (HttpServletRequest) request.getWrapper());
	}

	public Principal getPrincipal(String username) {
		return getCredentials(username);
	}

	/**
	 * Only checks that the name is still in the map; no credentials are compared.
	 */
	public boolean reauthenticate(Principal user) {
		return getCredentials(user.getName()) != null;
	}

	public boolean isUserInRole(Principal user, String role) {
		return false;
	}

	public void disassociate(Principal user) {
	}

	public Principal pushRole(Principal user, String role) {
		return user;
	}

	public Principal popRole(Principal user) {
		return user;
	}

	public void logout(Principal user) {
	}

	/**
	 * Compares a plain password with no session key and leaves the session untouched.
	 */
	public Principal authenticate(String username, String password) {
		LocalCredentials userCredentials = getCredentials(username);
		if (userCredentials == null) {
			return null;
		}
		Credentials proposedCredentials = new Credentials(username, password);
		if (m_clientAuthenticator.simpleAuthenticate(userCredentials, proposedCredentials)) {
			return userCredentials;
		}
		
		// failed
		return null;
	}

	public String[] getUserNames() {
		return getUsers().toArray(new String[] {});
	}

	public Object put(String name, String password) {
		if (password != null) {
			// Stores obscure(password + md5(name)); a null password adds nothing and returns null.
			// Otherwise the previous entry for the name is returned.
			return addUser(name, SecurityUtils.obscure(password+SecurityUtils.md5encode(name)));
		}
		return null;
	}

	public void save() {
    if (Log.isDebug()) Log.debug(this, 0, "Saving to users.txt");

		Properties properties = new Properties();
		
		for (String userName : getUsers()) {
			Credentials credentials = getCredentials(userName);
			if (credentials == null) {
				Log.error(this, 9, "Could not find credentials for "+userName+" while trying to save to file.");
				continue;
			}
			// Entries with a null or empty name or cipher are logged and left out; all others are
			// written as obscure(cypher + md5(name)).
			String password = credentials.getCypher();
			boolean emptyUser = false;
			boolean emptyPassword = false;
			// The flags are assigned inside the condition, so short-circuiting leaves a flag false
			// when an earlier test already failed. For example, a null password leaves
			// emptyPassword false and the message reports only the null password.
			if (userName == null || (emptyUser = userName.length() == 0) || password == null || (emptyPassword = password.length() == 0)) {
				String message = "Could not save user: "+userName+" to file because: ";
				message = (userName == null ? message += " Found null user name." : message);
				message = (password == null ? message += " Found null password." : message);
				message = (emptyUser ? message += " Found empty user name." : message);
				message = (emptyPassword ? message += " Found empty password." : message);
				Log.error(this, 10, message);
			} else {
				properties.put(userName, SecurityUtils.obscure(password+SecurityUtils.md5encode(userName)));
			}
		}
		
		// save
		FileOutputStream fileOutputStream = null;
		try {
			// Overwrites the file named by SAVED_FILE_NAME; the stream is closed in finally even
			// if store fails.
			fileOutputStream = new FileOutputStream(SAVED_FILE_NAME);
			properties.store(fileOutputStream, null);
		} catch (IOException e) {
			Log.error(this, 11, "Problem writing user information to file users.txt", e);
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioe) {
					Log.error(this, 15, "A problem occurred closing file users.txt", ioe);
				}
			}
		}
	}

	private static InputStream getDefaultDataSource() throws IOException {
		// prefer the customized file over the template
		InputStream answer = null;
		// A relative name resolves against the working directory; if the file exists it is used in
		// place of the template.
		File savedFile = new File(SAVED_FILE_NAME);
		if (savedFile.exists()) {
      if (Log.isDebug()) Log.debug(NmxRealm.class, 12, "Loading from "+savedFile);
			answer = new FileInputStream(savedFile);
		} else {
			// use the template instead
      if (Log.isDebug()) Log.debug(NmxRealm.class, 13, "Loading from users.txt.template");
			URL resource = ResourceHelper.getResource(TEMPLATE_FILE_NAME);
			answer = resource.openStream();
		}
		return answer;
	}

	void load(InputStream dataSource) throws IOException {
		Properties properties = new Properties();
		try {
			// The stream is closed even when parsing fails.
			properties.load(dataSource);
		} finally {
			dataSource.close();
		}
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			// Names and values are trimmed, and entries that end up empty are skipped; values are
			// stored as read, with no obscuring.
			String username = entry.getKey().toString().trim();
			String password = entry.getValue().toString().trim();
			if (username != null && username.length() > 0 && password != null && password.length() > 0) {
				addUser(username, password);
			}
		}
	}
	
	private Object addUser(String name, String password) {
		if (password != null) {
			return m_userToCredentials.put(name, new LocalCredentials(name, password));
		}
		// bad data - don't allow it
		Log.warning(this, 14, "Ignoring user "+name+" because of null password.");
    return null;
	}

	private LocalCredentials getCredentials(String userName) {
		return m_userToCredentials.get(userName);
	}

	private Set<String> getUsers() {
		return m_userToCredentials.keySet();
	}

	/**
	 * getSession() creates a session if the request has none, so the client is always recorded
	 * against a live session.
	 */
	protected void updateUserInSystem(final LocalCredentials userCredentials, HttpServletRequest servletRequest) {
		final HttpSession session = servletRequest.getSession();
		// finally make sure things are updated in the server system
		ClientInfo.setClient(userCredentials, session);
	}

}
