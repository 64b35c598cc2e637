package com.ti.dvt.control.engine.clone;

import java.util.Map;

/**
 * Clones the objects of the class that it is registered for with CloneUtilities.
 */
public interface Cloner {

	Object deepClone(Object original, Map<Object, Object> cache) throws Exception;

	Object shallowClone(Object original) throws Exception;
}
