package com.obvetro.loc.util;

/** The app's own error for API and parse failures; its message is shown to the user. */
public class LocException extends Exception {
	public LocException(String message) {
		super(message);
	}
}
