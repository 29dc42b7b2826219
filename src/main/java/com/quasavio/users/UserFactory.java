package com.quasavio.users;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The base of the user factories: the names of the directory attributes that hold the user's
 * fields, and the translation between those attributes and a User.
 */
public abstract class UserFactory {

	// Plain LDAP names, used until a configuration sets others.
	protected String roleAttribute          = "role"; //$NON-NLS-1$
	protected String nameAttribute          = "cn"; //$NON-NLS-1$
	protected String firstNameAttribute     = "givenName"; //$NON-NLS-1$
	protected String lastNameAttribute      = "sn"; //$NON-NLS-1$
	protected String homePhoneAttribute     = "homePhone"; //$NON-NLS-1$
	protected String businessPhoneAttribute = "telephoneNumber"; //$NON-NLS-1$
	protected String mobilePhoneAttribute   = "mobile"; //$NON-NLS-1$
	protected String emailAttribute         = "mail"; //$NON-NLS-1$
	protected String addressAttribute       = "postalAddress"; //$NON-NLS-1$
	protected String customerIdAttribute    = "customerId"; //$NON-NLS-1$

	/**
	 * Builds a User from the attributes of a directory entry. Returns null when there are no
	 * attributes or no name.
	 */
	protected User loadUser(Attributes attrs) throws NamingException {
		String name = getValue(attrs, nameAttribute);
		if (name == null) {
			return null;
		}

		User user = new User();
		user.setName(name);
		user.setFirstName(getValue(attrs, firstNameAttribute));
		user.setLastName(getValue(attrs, lastNameAttribute));
		user.setHomePhone(getValue(attrs, homePhoneAttribute));
		user.setBusinessPhone(getValue(attrs, businessPhoneAttribute));
		user.setMobilePhone(getValue(attrs, mobilePhoneAttribute));
		user.setEmail(getValue(attrs, emailAttribute));
		user.setAddress(getValue(attrs, addressAttribute));

		String customerId = getValue(attrs, customerIdAttribute);
		user.setCustomerId(customerId == null ? 0 : Integer.parseInt(customerId));

		// Every value of the role attribute is a role.
		Attribute roles = attrs.get(roleAttribute);
		if (roles != null) {
			NamingEnumeration e = roles.getAll();
			while (e.hasMore()) {
				user.getRoles().add(e.next());
			}
		}
		return user;
	}

	/**
	 * Puts the value when it is not empty. Otherwise the attribute is taken out of the set, so
	 * that an empty value is never sent.
	 */
	protected void addValueToAttributes(Attributes attrs, String attribute, String value) {
		if (value != null && value.length() > 0) {
			attrs.put(attribute, value);
		} else {
			attrs.remove(attribute);
		}
	}

	private static String getValue(Attributes attrs, String attribute) throws NamingException {
		Attribute a = (attrs == null) ? null : attrs.get(attribute);
		return (a == null) ? null : (String)a.get();
	}
}
