/* Stand-in for the maker's IDE adapter, which cannot be had: a plain IDE with a current directory. */
package com.ti.dvt.ideadapter;

public class IDE {

	private String m_currentDirectory;

	public void setCurrentDirectory(String currentDirectory) {
		m_currentDirectory = currentDirectory;
	}

	public String getCurrentDirectory() {
		return m_currentDirectory;
	}

	public IDECPU getCPUByName(String name) {
		return new IDECPU(name);
	}
}
