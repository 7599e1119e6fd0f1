/*
 * Checks BasicAuthorizationModel. With no saved file it loads roles and users from a template, in
 * which "user" holds the administrator permissions. Permissions are checked by URI, roles and
 * users can be added and removed, and the model saves to authModel.ttl and loads back from it.
 * Security is turned on in setUp, so permission checks are strict unless a test turns them off.
 * tearDown deletes the saved file so each test starts from the template.
 */
package ca.syberia.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.web.TestApplication;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** BasicAuthorizationModel: roles, users and permissions from authModel.ttl or its template. */
public class BasicAuthorizationModelTest {

	private TestApplication m_application;

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.m_securityInEffect = true;
	}

	@After
	public void tearDown() {
		// Without this, a model saved by one test would replace the template for the tests that
		// follow.
		new File("authModel.ttl").delete();
	}

	/**
	 * Builds a user "op" whose single role grants only DOWNLOAD_LOGS and UPLOAD_CONFIG, so RESTART
	 * can serve as a permission the user lacks.
	 */
	private static User operator() {
		Role role = new Role("Field Operators");
		role.addPermission(Permission.DOWNLOAD_LOGS);
		role.addPermission(Permission.UPLOAD_CONFIG);
		User user = new User("op");
		user.addRole(role);
		return user;
	}

	/**
	 * The user's role is added before the user, taken as the first of the user's roles.
	 */
	private static void add(BasicAuthorizationModel model, User user) {
		model.addRole(user.getRoles().iterator().next());
		model.addUser(user);
	}

	@Test
	public void templateGivesUserTheAdministratorsPermissions() throws Exception {
		BasicAuthorizationModel model = new BasicAuthorizationModel();
		assertTrue(model.userHasPermission("user", Permission.RESTART));
		assertFalse(model.userHasPermission("nobody", Permission.RESTART));
	}

	@Test
	public void permissionByUriAndEveryoneWhenSecurityIsOff() throws Exception {
		BasicAuthorizationModel model = m_application.m_model;
		// A permission can be given as a URI resource as well as a Permission constant. The
		// template grants CONFIGURE_SECURITY to "user" but not CONFIGURE_NMX_SETTINGS.
		assertTrue(model.userHasPermission("user", PredefinedTokens.NMX_PERMISSION_CONFIGURE_SECURITY));
		assertFalse(model.userHasPermission("user", Permission.CONFIGURE_NMX_SETTINGS));
		try {
			// A URI that names no known permission throws IllegalArgumentException rather than
			// returning false.
			model.userHasPermission("user", NmxFieldFactory.loadResource("http://nmx.ca/05/permission/none"));
			fail("an unknown permission was checked");
		} catch (IllegalArgumentException expected) {
		}
		// The flag is changed after the model was taken, and the next check lets even an unknown
		// user through, so the model reads the flag each time it checks.
		m_application.m_securityInEffect = false;
		assertTrue(model.userHasPermission("nobody", Permission.CONFIGURE_NMX_SETTINGS));
	}

	@Test
	public void addedUsersHoldTheirRolesPermissionsUntilRemoved() throws Exception {
		BasicAuthorizationModel model = m_application.m_model;
		User user = operator();
		Role role = user.getRoles().iterator().next();
		add(model, user);
		assertTrue(model.userHasPermission("op", Permission.DOWNLOAD_LOGS));
		assertFalse(model.userHasPermission("op", Permission.RESTART));

		// Removing a role also strips it from every user holding it, so "op" loses DOWNLOAD_LOGS
		// at once.
		model.removeRole(role);
		assertFalse(model.userHasPermission("op", Permission.DOWNLOAD_LOGS));
		assertFalse(user.getRoles().contains(role));
		assertFalse(model.getRoles().contains(role));
		model.removeUser(user);
		assertNull(model.getUser("op"));
		assertFalse(model.getUsers().contains(user));
	}

	@Test
	public void savedModelLoadsBack() throws Exception {
		add(m_application.m_model, operator());
		// save writes authModel.ttl, and the next constructor reads that file instead of the
		// template.
		m_application.m_model.save();

		BasicAuthorizationModel loaded = new BasicAuthorizationModel();
		// Two roles and two users: the template's role and "user", plus "Field Operators" and
		// "op".
		assertEquals(2, loaded.getRoles().size());
		assertEquals(2, loaded.getUsers().size());
		assertTrue(loaded.userHasPermission("op", Permission.DOWNLOAD_LOGS));
		assertTrue(loaded.userHasPermission("op", Permission.UPLOAD_CONFIG));
		assertFalse(loaded.userHasPermission("op", Permission.RESTART));
		assertTrue(loaded.userHasPermission("user", Permission.RESTART));
		assertEquals("Field Operators",
				loaded.getUser("op").getRoles().iterator().next().getLabel());
	}
}
