/*
 * Plain holder pairing a property name with a seek_value string, both public and mutable.
 */
package com.quavifen.misc.antiemulator;

class AntiEmulatorProperty {
	public String name;
	public String seek_value;

	public AntiEmulatorProperty(String name, String seek_value) {
		this.name = name;
		this.seek_value = seek_value;
	}
}
