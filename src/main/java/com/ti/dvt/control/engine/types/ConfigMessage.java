package com.ti.dvt.control.engine.types;

/**
 * A message shown to the user on the console, marked with its icon, for example "ERROR".
 */
public class ConfigMessage {

	private String m_message;
	private String m_icon;

	public ConfigMessage(String message) {
		m_message = message;
	}

	public void setIcon(String icon) {
		m_icon = icon;
	}

	public void execute() {
		System.out.println((m_icon != null ? m_icon + ": " : "") + m_message);
	}
}
