/*
 * Asks for a PEM passphrase in a Swing dialog; cancelling returns null.
 */
package com.fenlefen.security.openssl;

import javax.swing.JOptionPane;

public class JOptionPanePasswordReader implements PasswordReader {
	public String getPassword () {
		return JOptionPane.showInputDialog ("Enter passphrase for PEM file");
	}
}
