/*
 * Checks NmxRealm's user store: the template account, adding users with put, authentication by
 * password hash, and saving to users.txt and loading back. tearDown deletes users.txt so that each
 * new realm starts from the template.
 */
package ca.syberia.web.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** NmxRealm's users: from users.txt or its template, put, authenticate and save. */
public class NmxRealmTest {

	/**
	 * Passwords go into the realm and to authenticate as MD5 hashes, never as plain text.
	 */
	private static final String PW = SecurityUtils.md5encode("pw");

	@After
	public void tearDown() {
		new File("users.txt").delete();
	}

	@Test
	public void templateUserAuthenticatesWithThePasswordHash() throws Exception {
		// An empty anonymous subclass, with no users.txt present, loads only the template's "user"
		// account.
		NmxRealm realm = new NmxRealm() { };
		assertArrayEquals(new String[] { "user" }, realm.getUserNames());
		assertEquals("user", realm.authenticate("user", SecurityUtils.md5encode("user")).getName());
	}

	@Test
	public void wrongPasswordUnknownUserAndNullPasswordAreRefused() throws Exception {
		NmxRealm realm = NmxRealm.getEmptyRealm();
		realm.put("bob", PW);
		// Putting a null password leaves "dan" out of the user names.
		realm.put("dan", null);
		assertArrayEquals(new String[] { "bob" }, realm.getUserNames());
		assertNotNull(realm.authenticate("bob", PW));
		// authenticate returns null for a wrong hash and for an unknown name.
		assertNull(realm.authenticate("bob", SecurityUtils.md5encode("other")));
		assertNull(realm.authenticate("carol", PW));
	}

	@Test
	public void savedUsersLoadBackFromUsersTxt() throws Exception {
		NmxRealm realm = new NmxRealm() { };
		realm.put("bob", PW);
		realm.save();

		// A second realm reads the saved file, and the template user is still in it alongside
		// "bob".
		NmxRealm loaded = new NmxRealm() { };
		String[] names = loaded.getUserNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "bob", "user" }, names);
		assertNotNull(loaded.authenticate("bob", PW));
		assertNotNull(loaded.authenticate("user", SecurityUtils.md5encode("user")));
	}
}
