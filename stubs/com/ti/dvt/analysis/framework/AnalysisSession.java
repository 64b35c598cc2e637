/* Stand-in for the maker's analysis session, which cannot be had: a plain class. */
package com.ti.dvt.analysis.framework;

public class AnalysisSession {
}
