package com.midador.core;

public class Account2 {
	public String email;
	public String country;
	public String sex;
	public String yearOfBirth;
}
