/*
 * Plain holder of account fields, every one kept as a string.
 */
package com.midador.core;

public class AccountInfo {
	public String email;
	public String country;
	public String sex;
	public String yearOfBirth;
}
