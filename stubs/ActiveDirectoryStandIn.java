import com.quasavio.kanaha.util.CryptoUtils;
import com.quasavio.kanaha.util.XmlSetting;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

/**
 * A stand-in for Active Directory, so that ADLdapUserFactory can run on this machine. It is not
 * Active Directory: UnboundID's in-memory LDAP server does the LDAP work, and this class adds only
 * what Active Directory does differently. Its root, principal, credentials and ports are read
 * from config/user-factory.xml (the folder in kanaha.config.dir).
 * - No schema checking, so the user class and the AD attributes are taken as they come.
 * - No operation but a bind without authentication.
 * - LDAP and LDAPS on loopback. The LDAPS certificate, for localhost, is made at start in
 *   KEY_STORE, which is also the clients' trust store.
 * - A unicodePwd value (the password in quotes, UTF-16LE) is stored as the userPassword that a
 *   simple bind checks.
 */
public class ActiveDirectoryStandIn {

	public static final String KEY_STORE = "target/stand-in.p12"; //$NON-NLS-1$
	public static final String KEY_STORE_PASSWORD = "changeit"; //$NON-NLS-1$

	public static InMemoryDirectoryServer start() throws Exception {
		Element data = XmlSetting.getUserFactoryConfig();
		String root = data.getChildText("root");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
		config.setSchema(null);
		config.setAuthenticationRequiredOperationTypes(OperationType.ADD, OperationType.COMPARE, OperationType.DELETE,
				OperationType.EXTENDED, OperationType.MODIFY, OperationType.MODIFY_DN, OperationType.SEARCH);
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processAddRequest(InMemoryInterceptedAddRequest request) {
				AddRequest add = request.getRequest().duplicate();
				Attribute password = add.getAttribute("unicodePwd");
				if (password != null) {
					add.removeAttribute("unicodePwd");
					add.addAttribute("userPassword", decodePassword(password.getValueByteArray()));
					request.setRequest(add);
				}
			}

			public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
				List mods = new ArrayList();
				for (Modification m : request.getRequest().getModifications()) {
					if (m.getAttributeName().equalsIgnoreCase("unicodePwd")) {
						m = new Modification(m.getModificationType(), "userPassword", decodePassword(m.getValueByteArrays()[0]));
					}
					mods.add(m);
				}
				request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods));
			}
		});

		// A new self-signed certificate for localhost.
		new File(KEY_STORE).delete();
		new File(KEY_STORE).getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "stand-in", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEY_STORE,
				"-storepass", KEY_STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool could not make " + KEY_STORE);
		}
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(KEY_STORE, KEY_STORE_PASSWORD.toCharArray(), "PKCS12", "stand-in"),
				new TrustAllTrustManager());

		InetAddress loopback = InetAddress.getLoopbackAddress();
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, Integer.parseInt(data.getChildText("ldap-port")), null),
				InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, Integer.parseInt(data.getChildText("ldaps-port")),
						ssl.createSSLServerSocketFactory(), null));

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + root, "objectClass: organizationalUnit");
		server.add("dn: cn=" + data.getChildText("principal") + "," + root, "objectClass: person",
				"userPassword: " + CryptoUtils.optionalDecrypt(data.getChildText("credentials")));
		server.startListening();
		return server;
	}

	/**
	 * The password of a unicodePwd value: UTF-16LE, between double quotes.
	 */
	private static String decodePassword(byte[] value) {
		String quoted = new String(value, StandardCharsets.UTF_16LE);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start();
		System.out.println("Active Directory stand-in: LDAP on port " + server.getListenPort("LDAP")
				+ ", LDAPS on port " + server.getListenPort("LDAPS") + ", trust store " + KEY_STORE);
		Thread.currentThread().join();
	}
}
