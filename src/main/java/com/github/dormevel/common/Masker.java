/*
 * Secrets are replaced in the order given, so a secret inside a longer one listed later breaks
 * that longer match.
 */
package com.github.dormevel.common;

/**
 * Writes ****** over each secret in a text.
 */
public class Masker {
	private final String[] secrets;

	public Masker(String... secrets) {
		this.secrets = secrets;
	}

	public String mask(String text) {
		for (String secret : secrets) {
			if (!StringTools.isEmpty(secret)) {
				text = text.replace(secret, "******");
			}
		}
		return text;
	}
}
