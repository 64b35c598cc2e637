package com.ti.dvt.control.engine.activities;

import java.util.Map;

/**
 * An activity of the control engine: a named set of properties with a life cycle.
 */
public interface IActivity {

	Iterable<Map.Entry<String, Object>> getProperties();
}
