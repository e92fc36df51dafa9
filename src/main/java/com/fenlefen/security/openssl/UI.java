package com.fenlefen.security.openssl;

/**
 * Answers an engine's password prompts from a PasswordReader; the native loader asks reader.
 */
public class UI {
	/**
	 * Read by the native loader. A reader giving the wrong PIN makes the engine key fail to load.
	 */
	PasswordReader reader;

	public UI (PasswordReader reader) {
		this.reader = reader;
	}
}
