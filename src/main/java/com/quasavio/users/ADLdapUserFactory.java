package com.quasavio.users;

import com.quasavio.kanaha.util.CryptoUtils;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.CryptoException;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The user factory is responsible for the interaction with the directory. Is aware
 * of the directory structure and the translation between the directory
 * attributes (names, formats) and the application attributes.
 * The configuration is read from the user-factory.xml
 *
 */
public class ADLdapUserFactory extends UserFactory implements Initializable {

	public static final String    IBM_COPYRIGHT = "Licensed Materials - Property of Examplesoft"   //$NON-NLS-1$
	+ "\n5724-F75"                                                 //$NON-NLS-1$
	+ "\n(C) Copyright Examplesoft  2003"                           //$NON-NLS-1$
	+ "\nAll Rights Reserved"                                      //$NON-NLS-1$
	+ "\nUS Government Users Restricted Rights -Use, duplication or " //$NON-NLS-1$
	+ "\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft."; //$NON-NLS-1$
	
	private static final String DEFAULT_LDAP_PORT  = "389"; //$NON-NLS-1$
	private static final String DEFAULT_LDAPS_PORT = "636"; //$NON-NLS-1$
	private static final String URI_PREFIX  = "ldap://";    //$NON-NLS-1$


	// AD-specific settings
	private static final String AD_PASSWORD_ENCODING = "UnicodeLittle";
	private static final String AD_PASSWORD_ATTRIBUTE = "unicodePwd";
	private static final String AD_USER_ACCOUNT_CONTROL_ATTRIBUTE = "userAccountControl";


	/**
	 * These are static, so all instances share them, and they are only rebuilt after they are set
	 * back to null.
	 */
	private static DirContext initialContext = null;
	private static DirContext initialSecureContext = null;


	private static Logger log = Logger.getLogger(ADLdapUserFactory.class);

	private String     factory = null;
	private String     uri     = null, secureUri = null, host = null, root = null;

	private String staticPrincipal = null;
	private String staticPassword = null;
	private String userAccountControl;

	private String userClass = "thinkControlUser";

	private boolean useSAM = false;
	private boolean useSslForBinding = false;

	private List roles = null;

	public void initialize() {
		Element data = XmlSetting.getUserFactoryConfig();

		if (data != null) {
			factory = data.getChildText("initial-context-factory"); //$NON-NLS-1$
			host    = data.getChildText("server");  //$NON-NLS-1$
			root    = data.getChildText("root");    //$NON-NLS-1$

			uri     = URI_PREFIX + host;
			secureUri = uri;

			Element e = data.getChild("ldap-port");
			// An element with empty text falls back to the default port, the same as a missing
			// one.
			if ((e != null) && (e.getText().length() != 0)) {
				uri += ":" + e.getText();
			} else {
				uri += ":" + DEFAULT_LDAP_PORT;
			}

			e = data.getChild("ldaps-port");
			if ((e != null) && (e.getText().length() != 0)) {
				secureUri += ":" + e.getText();
			} else {
				secureUri += ":" + DEFAULT_LDAPS_PORT;
			}

			uri  += "/" + root; //$NON-NLS-1$
			secureUri += "/" + root; //$NON-NLS-1$

			e = data.getChild("use-sAMAccountName");
			// Only the text "true", in any case, enables this. A missing element or any other text
			// gives false.
			useSAM = (e != null) && Boolean.valueOf(e.getText()).booleanValue();

			e = data.getChild("ssl-for-binding");
			useSslForBinding = (e != null) && Boolean.valueOf(e.getText()).booleanValue();

			staticPrincipal = data.getChildText("principal");
			String configCredentials = data.getChildText("credentials");
			try {
				// If decryption fails, staticPassword stays null and initialisation continues.
				// Static binds then use no password.
				staticPassword = CryptoUtils.optionalDecrypt(configCredentials);
			} catch (CryptoException ce) {
				log.fatal("Could not decrypt the LDAP password" + ce.getLogString());
			}

			// Prepare the roles
			roles = new ArrayList();
			// The role ids keep their configuration order. They are the only values the role
			// attribute is synchronised against.
			Iterator i = XmlSetting.getUserInterfaceConfig().getChild("roles").getChildren("role").iterator();
			while (i.hasNext()) {
				roles.add(((Element)i.next()).getAttributeValue("id"));
			}


			// Without a user-object element, the class and attribute names keep their earlier
			// values.
			e = data.getChild("user-object"); //$NON-NLS-1$
			if (e != null) {
				userClass      = e.getChildText("ldap-class"); //$NON-NLS-1$
				roleAttribute  = e.getChildText("role"); //$NON-NLS-1$
				nameAttribute  = e.getChildText("name"); //$NON-NLS-1$

				// AD-specific tweaks
				userAccountControl = e.getChildText(AD_USER_ACCOUNT_CONTROL_ATTRIBUTE);
				// End AD-specific tweaks

				data = e.getChild("attributes"); //$NON-NLS-1$
				if (data != null) {
					firstNameAttribute     = data.getChildText("first-name"); //$NON-NLS-1$
					lastNameAttribute      = data.getChildText("last-name"); //$NON-NLS-1$
					homePhoneAttribute     = data.getChildText("home-phone"); //$NON-NLS-1$
					businessPhoneAttribute = data.getChildText("business-phone"); //$NON-NLS-1$
					mobilePhoneAttribute   = data.getChildText("mobile-phone"); //$NON-NLS-1$
					emailAttribute         = data.getChildText("email"); //$NON-NLS-1$
					addressAttribute       = data.getChildText("address"); //$NON-NLS-1$
					customerIdAttribute    = data.getChildText("customer-id"); //$NON-NLS-1$
				}// data is not null
			}
		} else {
			log.fatal("Could not read the user-factory.xml configuration"); //$NON-NLS-1$
		}
	}

	/**
	 * Binds lazily with the static credentials. A failed bind leaves the field null, so every
	 * later call tries again.
	 */
	private synchronized DirContext getContext() {
		if(initialContext == null) {
			initialContext = getContext(staticPrincipal, staticPassword, false);
		}
		return initialContext;
	}

	private synchronized DirContext getSecureContext() {
		if(initialSecureContext == null) {
			initialSecureContext = getContext(staticPrincipal, staticPassword, true);
		}
		return initialSecureContext;
	}


	/**
	 * Returns null when there is no URI or the bind fails. The error is only logged, so callers
	 * must check for null. The secure variant uses the ldaps URI plus the "ssl" protocol.
	 */
	private synchronized DirContext getContext(String principal, String password, boolean secure) {
		DirContext loginContext = null;

		if(uri != null) {
			Hashtable ht = new Hashtable();

			if(factory != null) {
				ht.put(Context.INITIAL_CONTEXT_FACTORY, factory);
				if(secure)
					ht.put(Context.PROVIDER_URL, secureUri);
				else
					ht.put(Context.PROVIDER_URL, uri);
			}
			if(secure) {
				ht.put(Context.SECURITY_PROTOCOL, "ssl");
			}

			// The principal goes into the DN as given, so callers must pass an already escaped
			// value. findUser escapes the login, but the configured static principal is used
			// unescaped.
			ht.put(Context.SECURITY_PRINCIPAL, nameAttribute + "=" + principal + "," + root);             //$NON-NLS-1$ //$NON-NLS-2$
			if(password != null) ht.put(Context.SECURITY_CREDENTIALS, password);

			try {
				loginContext = new InitialDirContext(ht);
			} catch (NamingException namingException) {
				log.error(new UserFactoryException(ErrorCode.uiUserGeneric, namingException).getLogString());
			}
		} else {
			log.error("Null provider"); //$NON-NLS-1$
		}
		return loginContext;
	}

	private Attributes getModifiableAttributes(User user) {
		return updateModifiableUserAttributes(new BasicAttributes(), user);
	}

	private Attributes updateModifiableUserAttributes(Attributes attrs, User user) {
		Attribute rolesAttribute = attrs.get(roleAttribute);
		if (rolesAttribute == null) {
			attrs.put(rolesAttribute = new BasicAttribute(roleAttribute));
		}

		// Only the configured role ids are added or removed. Other values already on the attribute
		// are kept, and existing values are not added twice.
		for (int i = roles.size() - 1; i >= 0; i--) {
			String s = (String)roles.get(i);
			if (user.isInRole(s)) {
				if (!rolesAttribute.contains(s))
					rolesAttribute.add(s);
			} else {
				rolesAttribute.remove(s);
			}
		}

		// An attribute with no values is dropped from the set rather than sent empty.
		if(rolesAttribute.size() == 0) {
			attrs.remove(roleAttribute);
		}

		addValueToAttributes(attrs, firstNameAttribute,     user.getFirstName());
		addValueToAttributes(attrs, lastNameAttribute,      user.getLastName());
		addValueToAttributes(attrs, homePhoneAttribute,     user.getHomePhone());
		addValueToAttributes(attrs, businessPhoneAttribute, user.getBusinessPhone());
		addValueToAttributes(attrs, mobilePhoneAttribute,   user.getMobilePhone());
		addValueToAttributes(attrs, emailAttribute,         user.getEmail());
		addValueToAttributes(attrs, addressAttribute,       user.getAddress());

		// The customer id is only written when positive; otherwise it is taken out of the set.
		if (user.getCustomerId() > 0) {
			attrs.put(customerIdAttribute, String.valueOf(user.getCustomerId()));
		} else {
			attrs.remove(customerIdAttribute);
		}

		return attrs;
	}

	private Attributes updateUserAttributes(Attributes attrs, User user) {
		attrs.put(nameAttribute, user.getName());

		// Add the configured user class to the objectClass attribute of the entry.
		Attribute classes = attrs.get("objectClass");
		if (classes == null) {
			attrs.put(classes = new BasicAttribute("objectClass"));
		}
		// BasicAttribute holds unordered, unique values, so adding a class that is already present
		// changes nothing.
		classes.add(userClass);

		// Set the password. This is trivial, however it is assumed to be set _only_ after creating a user object.
		if(user.getPassword() != null && user.getPassword().length() > 0)
			attrs.put(AD_PASSWORD_ATTRIBUTE, user.getPassword());

		// Update the standard attributes
		updateModifiableUserAttributes(attrs, user);

		return attrs;
	}

	protected Attributes getUserAttributes(User user) {
		return updateUserAttributes(new BasicAttributes(), user);
	}

	public User findUser(String name, String password) {

		// A simple bind without a password is treated by the directory as an anonymous bind.
		if (password == null || password.length() == 0) {
			log.warn("Empty password given for " + name + ". Login will fail");
			return null;
		}

		DirContext searchContext = null, loginContext = null;
		try {

			Attributes attributes = null;
			String login = null;

			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// If we use the sAMAccountName, we need to find the user first with a binding.
			if(useSAM) {

				// This opens a fresh context with the static credentials instead of the cached
				// one. The cached context is not used here.
				searchContext = getContext(staticPrincipal, staticPassword, false);
				if(searchContext == null) {
					log.error("Could not bind to the directory as the search user and cannot go further. Login will fail");
					return null;
				}

				// The name is passed as a filter argument ({0}), so the search escapes it rather
				// than inserting it into the filter text.
				NamingEnumeration e = searchContext.search("",  "(&(objectClass=" + userClass + ")(sAMAccountName={0}))", new Object[] {name}, constraints);

				if (e.hasMoreElements()) {
					SearchResult sr = (SearchResult)e.nextElement();
					// An enumeration left open keeps its context's connection open.
					e.close();
					attributes = sr.getAttributes();
					if (attributes != null) {
						// The naming attribute of the found entry becomes the login used to build
						// the bind DN.
						login = (String)attributes.get(nameAttribute).get();
					} else {
						log.error("Found an attributeless user with sAMAccountName=" + name + " and cannot go further. Login will fail");
						return null;
					}

				} else {
					log.warn("Could not find sAMAccountName=" + name + ". Login will fail");
					return null;
				}

			} else {
				login = name;
			} // useSAM

			// Login is the value of the naming attribute of the user

			loginContext = getContext(escapeDnValue(login), password, useSslForBinding);

			if(loginContext != null) {

				// Search again, to populate the attributes for real


				NamingEnumeration e = loginContext.search("", "(&(objectClass=" + userClass + ")(" + nameAttribute + "={0}))", new Object[] {login}, constraints);

				if (e.hasMoreElements()) {
					SearchResult sr = (SearchResult)e.nextElement();
					e.close();
					attributes = sr.getAttributes();
					return loadUser(attributes);

				} else {
					// The message shows the name as entered, which differs from the login when
					// sAMAccountName is used.
					log.warn("Could not find " + nameAttribute + "=" + name + ". Login will fail");
					return null;
				}

			}// login context is not null
			else {
				return null;
			}
		} catch (NamingException namingException) {
			if(namingException instanceof CommunicationException) {
				// Dropping the cached contexts makes the next getContext/getSecureContext call
				// bind again instead of reusing a broken connection.
				initialContext = null;
				initialSecureContext = null;
			}

			log.error(new UserFactoryException(ErrorCode.uiUserGeneric, namingException).getLogString());
		} finally {
			// Both contexts are this call's own, so their connections are released here.
			close(searchContext);
			close(loginContext);
		}
		return null;
	}

	private static void close(DirContext context) {
		try {
			if (context != null) context.close();
		} catch (NamingException namingException) {
			log.error(new UserFactoryException(ErrorCode.uiUserGeneric, namingException).getLogString());
		}
	}

	public User findUser(String name) {
		User u = null;

		try {
			// The DN is relative to the root in the provider URL. A null context or any naming
			// error gives null.
			if(getContext() != null)
				u = loadUser(getContext().getAttributes(nameAttribute + "=" + escapeDnValue(name)));
		} catch (NamingException namingException) {
			if(namingException instanceof CommunicationException) {
				initialContext = null;
				initialSecureContext = null;
			}

			log.error(new UserFactoryException(ErrorCode.uiUserGeneric, namingException).getLogString());
		}
		return u;
	}

	public Collection findAllUsers() {
		// TreeSet treats a compare result of 0 as a duplicate. Users whose names are equal under
		// the default-locale Collator collapse into one entry.
		TreeSet users = new TreeSet(new Comparator() {
			protected Collator collator = Collator.getInstance();

			public int compare(Object o1, Object o2) throws ClassCastException {
				if (o1!=null && o1 instanceof User && o2!=null && o2 instanceof User) {
					return collator.compare(((User)o1).getName(), ((User)o2).getName());
				}
				throw new ClassCastException("The objects are expected to be of type " + User.class.getName()); //$NON-NLS-1$
			}

			public boolean equals(Object o) {
				return super.equals(o);
			}
		});

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		if(getContext() == null) return users;

		try {
			// Entries that loadUser turns into null are skipped.
			Enumeration e = getContext().search("",  "(&(objectClass=" + userClass + "))", constraints); //$NON-NLS-1$

			while (e.hasMoreElements()) {
				SearchResult sr = (SearchResult)e.nextElement();
				User user = loadUser(sr.getAttributes());

				if (user != null) {
					users.add(user);
				}// user is not null
			} // for users in enumeration
		} catch (NamingException namingException) {
			if(namingException instanceof CommunicationException) {
				initialContext = null;
				initialSecureContext = null;
			}

			log.error(new UserFactoryException(ErrorCode.uiUserGeneric, namingException).getLogString());
		}
		return users;
	}

	public void createUser(User user) throws UserFactoryException {
		if(getContext() != null) {
			try {
				Attributes userAttributes = getUserAttributes(user);

				// The password must be set (since it's a binary attribute) in a separate secure context
				// A user without a password has no password attribute, and none is written.
				String savedPwd = (userAttributes.get(AD_PASSWORD_ATTRIBUTE) != null) ? (String)userAttributes.get(AD_PASSWORD_ATTRIBUTE).get() : null;
				// The value is taken out before the bind so it is never sent in clear with the
				// other attributes. It is written separately as encoded bytes.
				userAttributes.remove(AD_PASSWORD_ATTRIBUTE);

				// In addition, in AD a user must have some mandatory fields
				userAttributes.put(new BasicAttribute("sAMAccountName", userAttributes.get(nameAttribute).get() ) );
				userAttributes.put(new BasicAttribute("userPrincipalName", userAttributes.get(nameAttribute).get() ) );
				userAttributes.put(new BasicAttribute(AD_USER_ACCOUNT_CONTROL_ATTRIBUTE, userAccountControl ) );

				// The secure context is bound first, so that a failed SSL bind creates no entry.
				DirContext secureContext = (savedPwd != null) ? getSecureContext() : null;
				if (savedPwd != null && secureContext == null)
					throw new NamingException("Could not bind to the directory over SSL to set the password");

				// The DN is relative to the configured root. Binding a null object with attributes
				// creates the entry.
				getContext().bind(nameAttribute + "=" + escapeDnValue(user.getName()),
						null, userAttributes);

				// Update the password info
				if (savedPwd == null) return;
				ModificationItem[] mods = new ModificationItem[1];
				// Add the password, encoded as AD expects it.
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(AD_PASSWORD_ATTRIBUTE, encodePassword(savedPwd)));
				// The password can only be added once the entry exists, so this runs after the
				// bind and over the SSL context. If it fails, the entry stays created without a
				// password.
				secureContext.modifyAttributes(nameAttribute + "=" + escapeDnValue((String)userAttributes.get(nameAttribute).get()), mods);


			} catch (NamingException namingException) {
				if(namingException instanceof CommunicationException) {
					initialContext = null;
					initialSecureContext = null;
				}

				// An entry that already exists is reported as a duplicate user, and every other
				// naming error as generic.
				throw new UserFactoryException(namingException instanceof NameAlreadyBoundException ? ErrorCode.uiDuplicateUser : ErrorCode.uiUserGeneric, namingException);
			} catch (UnsupportedEncodingException e) {
				throw new UserFactoryException(ErrorCode.uiUserGeneric, e);
			}
		}// context is not null
	}//end createUser( User user )

	public void updateUser(User user) throws UserFactoryException {
		if(getContext() != null) {
			try {
				// The password is changed separately through the secure context.
				String savedPwd = null;
				if(user.getPassword() != null && user.getPassword().length() > 0)
					savedPwd = user.getPassword();

				// The secure context is bound first, so that a failed SSL bind changes nothing.
				DirContext secureContext = (savedPwd != null) ? getSecureContext() : null;
				if (savedPwd != null && secureContext == null)
					throw new NamingException("Could not bind to the directory over SSL to change the password");

				Attributes updatedAttributes = getModifiableAttributes(user);
				// A role attribute without values, sent as a REPLACE, removes every old role.
				if (updatedAttributes.get(roleAttribute) == null)
					updatedAttributes.put(new BasicAttribute(roleAttribute));

				// Every attribute left in the set becomes one REPLACE item. Attributes removed
				// from the set, such as empty fields or a customer id of 0 or less, are left
				// untouched on the entry.
				ModificationItem[] modificationItems = new ModificationItem[updatedAttributes.size()];

				Enumeration e = updatedAttributes.getAll();
				for (int i = 0; e.hasMoreElements(); i++) {
					BasicAttribute currentAttribute = (BasicAttribute)e.nextElement();
					modificationItems[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, currentAttribute);
				}

				// Ordinary attributes go first on the plain context. If the later password change
				// fails, those changes are already applied.
				getContext().modifyAttributes(nameAttribute + "=" + escapeDnValue(user.getName()), modificationItems);

				// Update the password
				if(savedPwd != null) {
					ModificationItem[] passwordChange = new ModificationItem[1];
					passwordChange[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(AD_PASSWORD_ATTRIBUTE, encodePassword(savedPwd)));
					secureContext.modifyAttributes(nameAttribute + "=" + escapeDnValue(user.getName()), passwordChange);
				}

			} catch (NamingException namingException) {
				if(namingException instanceof CommunicationException) {
					initialContext = null;
					initialSecureContext = null;
				}

				throw new UserFactoryException(ErrorCode.uiUserGeneric, namingException);
			} catch (UnsupportedEncodingException e) {
				throw new UserFactoryException(ErrorCode.uiUserGeneric, e);
			}
		}// context is not null
	}// end updateUser

	public void deleteUser(String name) throws UserFactoryException {
		if(getContext() != null) {
			try {
				getContext().unbind(nameAttribute + "=" + escapeDnValue(name));
			} catch (NamingException namingException) {
				if(namingException instanceof CommunicationException) {
					initialContext = null;
					initialSecureContext = null;
				}

				throw new UserFactoryException(ErrorCode.uiUserGeneric, namingException);
			}
		}
	}// end deleteUser( String name )

	///////////////////////////////// AD-specific methods ///////////////////////////////

	// Overrides the configured use of the sAMAccountName for logins.
	public void overrideSamSetting(boolean newSamSetting) {
		// This only affects later calls to findUser(name, password).
		this.useSAM = newSamSetting;
	}

	/**
	 * Escape a value so it can be used as the value of an RDN (RFC 2253).
	 */
	private static String escapeDnValue(String value) {
		// Null is returned unchanged.
		if (value == null) {
			return value;
		}
		StringBuffer sb = new StringBuffer();
		int last = value.length() - 1;
		for (int i = 0; i <= last; i++) {
			char c = value.charAt(i);
			if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<' || c == '>' || c == ';' || c == '='
					|| (i == 0 && (c == '#' || c == ' ')) || (i == last && c == ' ')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * Encode the given password in a way AD expects it
	 *
	 * @param pass password value
	 * @return byte[] needed to put into directory
	 */
	private byte[] encodePassword(String pass) throws UnsupportedEncodingException {
		// Add the " prefix and postfix, and get bytes of the result
		byte[] pwdBytes = ("\"" + pass + "\"").getBytes(AD_PASSWORD_ENCODING);
		// Skip the two-byte byte order mark written by the encoding
		byte[] bytes = new byte[pwdBytes.length - 2];
		// UnicodeLittle writes a two-byte byte order mark before the text, so the result is two
		// bytes shorter than the raw encoding. For "ab", the quoted "\"ab\"" is 4 chars, 10 bytes
		// with the mark and 8 bytes returned.
		System.arraycopy(pwdBytes, 2, bytes, 0, pwdBytes.length - 2);
		return bytes;
	}

	//////////////////////////////////////////////////////////////////////////////////////

}//end ADLdapUserFactory class
