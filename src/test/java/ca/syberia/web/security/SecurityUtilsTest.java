/*
 * Checks SecurityUtils. main prints the users.txt entry for "user", matching the template. obscure
 * and deObscure round-trip a password hash keyed on the user name, and md5encode gives lowercase
 * hex MD5. A client-side cipher made with one shared key is accepted by ClientAuthenticator only
 * with that same key.
 */
package ca.syberia.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.util.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

/** SecurityUtils: the users.txt entry, obscuring, MD5 and the client side encryption. */
public class SecurityUtilsTest {

	@Test
	public void mainPrintsTheTemplatesEntryForUser() throws Exception {
		// System.out is swapped to capture what main prints, and the finally block restores it
		// even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SecurityUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Properties template = new Properties();
		try (InputStream in = ResourceHelper.getResource("users.txt.template").openStream()) {
			template.load(in);
		}
		// main should print "entry: " followed by the template's line for "user".
		assertEquals("entry: " + template.getProperty("user"), printed.toString().trim());
	}

	@Test
	public void deObscureWithTheUserNameGivesThePasswordHashBack() {
		// The standard MD5 test vector for "abc" shows that md5encode returns 32 lowercase hex
		// characters.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5encode("abc"));
		String hash = SecurityUtils.md5encode("pw");
		// An obscured entry is the password hash followed by the MD5 of the user name. deObscure
		// with that user name returns only the password hash.
		assertEquals(hash, SecurityUtils.deObscure("bob", SecurityUtils.obscure(hash + SecurityUtils.md5encode("bob"))));
		// Both a null cipher and one holding only the user name's hash must throw
		// SecurityException.
		for (String cipher : new String[] { null, SecurityUtils.obscure(SecurityUtils.md5encode("bob")) }) {
			try {
				SecurityUtils.deObscure("bob", cipher);
				fail("deObscured " + cipher);
			} catch (SecurityException expected) {
			}
		}
	}

	@Test
	public void clientSideEncryptionPassesOnlyWithTheSameKey() {
		LocalCredentials stored = new LocalCredentials("user",
				SecurityUtils.obscure(SecurityUtils.md5encode("user") + SecurityUtils.md5encode("user")));
		MasterKeyHolder.SharedKey key = new MasterKeyHolder.SharedKey("k1");
		String cipher = SecurityUtils.doClientSideEncryption(stored, key.toString());
		// The string overload given "user" matches the cipher from the stored credentials whose
		// password hash is that of "user".
		assertEquals(cipher, SecurityUtils.doClientSideEncryption("user", key.toString()));

		Authenticator authenticator = new ClientAuthenticator();
		assertTrue(authenticator.singleKeyAuthenticate(stored, new Credentials("user", cipher), key));
		// The same cipher checked against a different shared key fails.
		assertFalse(authenticator.singleKeyAuthenticate(stored, new Credentials("user", cipher),
				new MasterKeyHolder.SharedKey("k2")));
	}
}
