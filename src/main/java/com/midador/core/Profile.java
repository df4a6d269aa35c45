/*
 * Holds five profile fields as strings, each "*" until set.
 */
package com.midador.core;

public class Profile {

	public String country = "*";
	public String sex = "*";
	public String yearOfBirth = "*";
	public String nativeLanguage = "*";
	public String targetLanguage = "*";
	
}
