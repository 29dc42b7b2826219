/*
 * Tests ADLdapUserFactory against one in-memory LDAP server that ActiveDirectoryStandIn starts
 * once for the whole class. Each test calls factory(), which writes an edited copy of config/ into
 * a temporary folder and points kanaha.config.dir at it before initialize reads it. create() adds
 * users through the factory and can then rewrite their sAMAccountName directly on the server.
 * Results are checked through findUser or by reading entries straight from the server. The system
 * properties set here, the config folder and the crypto key, stay set for the tests that run
 * after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.kanaha.util.CryptoUtils;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.CryptoException;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.users.ADLdapUserFactory;
import com.quasavio.users.User;
import com.quasavio.users.UserFactoryException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Runs every job of ADLdapUserFactory against the Active Directory stand-in, with the
 * configuration in config/ or a copy of it. The directory is shared, so each case has users of
 * its own.
 */
public class ADLdapUserFactoryTest {

	/**
	 * Entries are addressed as "cn=<name>," plus this value, so it has to match where createUser
	 * places users under the configured root.
	 */
	private static final String ROOT = "ou=users,dc=example,dc=com";
	/**
	 * 32 hex digits give optionalDecrypt a 16-byte key, which makes it AES-128.
	 */
	private static final String KEY = "000102030405060708090a0b0c0d0e0f";
	// The shipped credentials "secret": openssl enc -aes-128-ecb -K <KEY> -base64 -A
	private static final String ENCRYPTED_SECRET = "{AES}o5hZv/WOMOsTI6S+GnHZUg==";
	// Base64 of "not cipher", which no key decrypts.
	private static final String NOT_ENCRYPTED = "{AES}bm90IGNpcGhlcg==";

	/**
	 * Shared by every test, so each test uses user names of its own.
	 */
	private static InMemoryDirectoryServer server;

	/**
	 * Each test gets new folders, which are removed after it, while kanaha.config.dir still points
	 * at the last one.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The key store that start() generates also serves as the trust store, so SSL connections
		// that use the JVM's default trust settings accept its self-signed localhost certificate.
		System.setProperty("javax.net.ssl.trustStore", ActiveDirectoryStandIn.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", ActiveDirectoryStandIn.KEY_STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		server = ActiveDirectoryStandIn.start();
	}

	@AfterClass
	public static void stopStandIn() {
		// true also closes the client connections that are still open.
		server.shutDown(true);
	}

	/**
	 * A factory initialized from a copy of config/ in which each pair of texts is replaced in
	 * user-factory.xml.
	 */
	private ADLdapUserFactory factory(String... replacements) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		String xml = new String(Files.readAllBytes(Paths.get("config/user-factory.xml")), StandardCharsets.UTF_8);
		// Arguments come in pairs of text and replacement, and every occurrence is replaced
		// literally. A text that is not found changes nothing without any error, and an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		File dir = folder.newFolder();
		Files.write(new File(dir, "user-factory.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Files.copy(Paths.get("config/user-interface.xml"), new File(dir, "user-interface.xml").toPath());
		// This must happen before initialize so that the factory reads the copy.
		System.setProperty(XmlSetting.CONFIG_DIR_PROPERTY, dir.getPath());

		ADLdapUserFactory factory = new ADLdapUserFactory();
		factory.initialize();
		return factory;
	}

	/**
	 * Creates a user through the factory. A sAMAccountName, when given, then replaces the name that
	 * createUser wrote there.
	 */
	private User create(ADLdapUserFactory factory, String name, String sam, String password, String... roles) throws Exception {
		User user = new User();
		user.setName(name);
		user.setPassword(password);
		user.setFirstName("Jane");
		user.setLastName("Doe");
		user.setHomePhone("555 0100");
		user.setCustomerId(42);
		user.getRoles().addAll(Arrays.asList(roles));
		factory.createUser(user);
		// createUser writes the name into sAMAccountName, so the value is overwritten afterwards
		// on the server itself.
		if (sam != null) {
			server.modify("cn=" + name + "," + ROOT, new Modification(ModificationType.REPLACE, "sAMAccountName", sam));
		}
		return user;
	}

	@Test
	public void initializeReadsTheSettingsFromTheFiles() throws Exception {
		// The user is created under the unedited configuration, then looked up by its
		// sAMAccountName "inituser" through a factory built from the edited settings.
		create(factory(), "Init User", "inituser", "pw1");
		System.setProperty(CryptoUtils.KEY_PROPERTY, KEY);
		// The last pair replaces the port with itself, so settings[7] can later swap in another
		// port.
		String[] settings = { "<use-sAMAccountName>false", "<use-sAMAccountName>true",
				"<ssl-for-binding>false", "<ssl-for-binding>true", ">secret<", ">" + ENCRYPTED_SECRET + "<",
				"<ldaps-port>10636", "<ldaps-port>10636" };
		assertEquals("Init User", factory(settings).findUser("inituser", "pw1").getName());

		// With nothing on the LDAPS port the login fails, so it did bind over LDAPS.
		settings[7] = "<ldaps-port>1";
		assertNull(factory(settings).findUser("inituser", "pw1"));
	}

	@Test
	public void findUserWithPasswordLogsIn() throws Exception {
		ADLdapUserFactory factory = factory();
		create(factory, "Login User", "loginuser", "pw2", "admin", "viewer");
		// Sets the baseline number of open connections before the logins.
		int connections = serverConnections();

		User user = factory.findUser("Login User", "pw2");
		assertEquals("Jane Doe 555 0100 42 [admin, viewer]", user.getFirstName() + " " + user.getLastName() + " "
				+ user.getHomePhone() + " " + user.getCustomerId() + " " + user.getRoles());
		assertNull(factory.findUser("Login User", "wrong"));
		// A simple bind with an empty password is an unauthenticated bind, which this server
		// accepts, so a non-null result here would mean an empty password logs in.
		assertNull(factory.findUser("Login User", ""));

		// sAMAccountName lookup is off in the shipped configuration, and overrideSamSetting turns
		// it on for this factory instance only.
		assertNull(factory.findUser("loginuser", "pw2"));
		factory.overrideSamSetting(true);
		assertEquals("Login User", factory.findUser("loginuser", "pw2").getName());

		// The logins leave no connection open: the server ends each one's thread when it closes.
		for (int i = 0; i < 50 && serverConnections() > connections; i++) {
			Thread.sleep(100);
		}
		// The loop above waits for the count to fall, for at most 50 × 100 ms = 5 s.
		assertTrue(serverConnections() + " connections open, " + connections + " before", serverConnections() <= connections);
	}

	/**
	 * Counts the server's per-connection reader threads by the name prefix that the UnboundID
	 * listener gives them.
	 */
	private static int serverConnections() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("LDAPListener client connection reader")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void findUserByName() throws Exception {
		ADLdapUserFactory factory = factory();
		create(factory, "Find User", null, "pw3");
		assertEquals("Doe", factory.findUser("Find User").getLastName());
		assertNull(factory.findUser("Nobody"));
	}

	@Test
	public void findAllUsersListsThemInNameOrder() throws Exception {
		ADLdapUserFactory factory = factory();
		create(factory, "List Zed", null, "pw4");
		create(factory, "List Amy", null, "pw4");
		List names = new ArrayList();
		for (Object user : factory.findAllUsers()) {
			// Only this test's users are kept, because the shared directory also holds users from
			// other tests.
			if (((User)user).getName().startsWith("List ")) {
				names.add(((User)user).getName());
			}
		}
		// Zed was created before Amy, so the expected order comes from the factory's sorting and
		// not from insertion order.
		assertEquals(Arrays.asList("List Amy", "List Zed"), names);
	}

	@Test
	public void createUserWritesAnActiveDirectoryUser() throws Exception {
		ADLdapUserFactory factory = factory();
		create(factory, "New User", null, "pw5");
		Entry entry = server.getEntry("cn=New User," + ROOT);
		// sAMAccountName and userPrincipalName are both expected to equal the name.
		assertEquals("New User New User 512", entry.getAttributeValue("sAMAccountName") + " "
				+ entry.getAttributeValue("userPrincipalName") + " " + entry.getAttributeValue("userAccountControl"));
		assertNotNull(factory.findUser("New User", "pw5"));

		try {
			create(factory, "New User", null, "pw5");
			fail("a second user of the same name was created");
		} catch (UserFactoryException e) {
			assertEquals(ErrorCode.uiDuplicateUser, e.getErrorCode());
		}

		// The comma and plus have special meaning in a DN, so create, lookup and the password bind
		// all need the name escaped.
		create(factory, "Doe, Jane+5", null, "pw5");
		assertEquals("Doe, Jane+5", factory.findUser("Doe, Jane+5").getName());
		assertNotNull(factory.findUser("Doe, Jane+5", "pw5"));

		// Without a password the user is created, and no password is written.
		create(factory, "No Password User", null, null);
		// The server turns a unicodePwd into userPassword, so a missing userPassword shows that no
		// unicodePwd was sent.
		assertNull(server.getEntry("cn=No Password User," + ROOT).getAttribute("userPassword"));
	}

	@Test
	public void updateUserReplacesAttributesRolesAndPassword() throws Exception {
		ADLdapUserFactory factory = factory();
		User user = create(factory, "Update User", null, "pw6", "admin", "viewer");
		user.setHomePhone("555 0199");
		user.getRoles().remove("admin");
		user.getRoles().add("editor");
		user.setPassword("pw6-new");
		factory.updateUser(user);

		// The old password must stop working once updateUser has set the new one.
		assertNull(factory.findUser("Update User", "pw6"));
		User found = factory.findUser("Update User", "pw6-new");
		assertEquals("555 0199 [editor, viewer]", found.getHomePhone() + " " + found.getRoles());

		user.getRoles().clear();
		factory.updateUser(user);
		// Clearing the roles and updating must leave the entry with no roles at all.
		assertEquals("[]", factory.findUser("Update User").getRoles().toString());
	}

	@Test
	public void createAndUpdateFailAsFactoryErrorsWhenTheSecureBindFails() throws Exception {
		ADLdapUserFactory factory = factory();
		User user = create(factory, "Ssl User", null, "pw8");
		// Only the LDAPS listener stops, so plain LDAP operations still succeed.
		server.shutDown("LDAPS", true);
		try {
			user.setPassword("pw8-new");
			// The cached secure context fails on its closed connection and is dropped. From then
			// on the secure bind fails, before anything is written.
			for (int i = 0; i < 2; i++) {
				user.setHomePhone("555 018" + i);
				try {
					factory.updateUser(user);
					fail("the password change was taken as done");
				} catch (UserFactoryException e) {
					assertEquals(ErrorCode.uiUserGeneric, e.getErrorCode());
				}
			}
			// On the first pass (i = 0), "555 0180" was written before the cached secure context
			// failed. On the second pass the bind failed first, so "555 0181" was never written.
			assertEquals("555 0180", factory.findUser("Ssl User").getHomePhone());
			try {
				create(factory, "Ssl User 2", null, "pw8");
				fail("a user was created without its password");
			} catch (UserFactoryException e) {
				// The failed create must not leave behind a user without a password.
				assertNull(factory.findUser("Ssl User 2"));
			}
		} finally {
			// Restarting LDAPS is needed because later tests share this server.
			server.startListening("LDAPS");
		}
	}

	@Test
	public void deleteUserRemovesTheUser() throws Exception {
		ADLdapUserFactory factory = factory();
		create(factory, "Doe, Jane+7", null, "pw7");
		// The name contains DN special characters, so the delete also needs the name escaped.
		factory.deleteUser("Doe, Jane+7");
		assertNull(factory.findUser("Doe, Jane+7"));
	}

	@Test
	public void optionalDecryptTakesClearOrEncryptedValues() throws Exception {
		System.setProperty(CryptoUtils.KEY_PROPERTY, KEY);
		assertEquals("secret", CryptoUtils.optionalDecrypt("secret"));
		assertNull(CryptoUtils.optionalDecrypt(null));
		assertEquals("secret", CryptoUtils.optionalDecrypt(ENCRYPTED_SECRET));
		assertDecryptFails(NOT_ENCRYPTED);

		// Without the key, even a valid encrypted value must fail instead of being returned
		// unchanged.
		System.clearProperty(CryptoUtils.KEY_PROPERTY);
		assertDecryptFails(ENCRYPTED_SECRET);
	}

	private static void assertDecryptFails(String value) {
		try {
			CryptoUtils.optionalDecrypt(value);
			fail(value + " was decrypted");
		} catch (CryptoException e) {
			// expected
		}
	}

	@Test
	public void credentialsThatDoNotDecryptLeaveStaticBindsWithoutPassword() throws Exception {
		create(factory(), "Sam User", "samuser", "pw9");
		ADLdapUserFactory factory = factory("<use-sAMAccountName>false", "<use-sAMAccountName>true",
				">secret<", ">" + NOT_ENCRYPTED + "<");
		// The principal's credentials cannot be decrypted, so the bind that looks up the user by
		// sAMAccountName fails and no user is found.
		assertNull(factory.findUser("samuser", "pw9"));
	}
}
