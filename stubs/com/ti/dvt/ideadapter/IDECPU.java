/* Stand-in for a CPU of the maker's IDE adapter, which cannot be had: a name. */
package com.ti.dvt.ideadapter;

public class IDECPU {

	private final String m_name;

	public IDECPU(String name) {
		m_name = name;
	}

	public String toString() {
		return m_name;
	}
}
