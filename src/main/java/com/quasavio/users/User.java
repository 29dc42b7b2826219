/*
 * Holds a user's name, password, personal and contact fields, customer id and role set as plain
 * mutable properties. UserFactory.loadUser fills one from directory attributes, and the factory's
 * create and update calls take one as input.
 */
package com.quasavio.users;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A user of the application, as a user factory reads and writes it.
 */
public class User {

	private String name, password;
	private String firstName, lastName;
	private String homePhone, businessPhone, mobilePhone;
	private String email, address;
	/**
	 * Defaults to 0, and loadUser also stores 0 when the entry has no customer id, so 0 cannot be
	 * told apart from a missing id.
	 */
	private int customerId;
	/**
	 * A TreeSet keeps roles sorted, so adding "viewer" then "admin" lists as [admin, viewer], the
	 * order the tests compare against. Its elements must be mutually comparable.
	 */
	private Collection roles = new TreeSet();

	/**
	 * The TreeSet compares by natural order, so for Strings this is an exact, case-sensitive
	 * match, and a null role throws NullPointerException.
	 */
	public boolean isInRole(String role) {
		return roles.contains(role);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getHomePhone() { return homePhone; }
	public void setHomePhone(String homePhone) { this.homePhone = homePhone; }

	public String getBusinessPhone() { return businessPhone; }
	public void setBusinessPhone(String businessPhone) { this.businessPhone = businessPhone; }

	public String getMobilePhone() { return mobilePhone; }
	public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public int getCustomerId() { return customerId; }
	public void setCustomerId(int customerId) { this.customerId = customerId; }

	/**
	 * The user's roles, which callers may change.
	 */
	public Collection getRoles() { return roles; }

	/**
	 * Leaves out the password, and prints fields that were never set as "null".
	 */
	public String toString() {
		return name + " (first name " + firstName + ", last name " + lastName + ", home phone " + homePhone
				+ ", business phone " + businessPhone + ", mobile phone " + mobilePhone + ", email " + email
				+ ", address " + address + ", customer id " + customerId + ", roles " + roles + ")";
	}
}
