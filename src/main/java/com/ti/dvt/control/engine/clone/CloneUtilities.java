/*
 * Copies object graphs. deepClone starts an identity cache, and deepCloneReflectionInternal
 * returns immutable values and enums as they are, reuses a copy already made, copies arrays
 * element by element and hands other objects to the Cloner that getCloner finds. The reflective
 * cloner registered for Object builds each copy with its no-argument constructor and fills every
 * non-static field, up the superclass chain, through the same recursion.
 */
package com.ti.dvt.control.engine.clone;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Deep clones objects through the cloner registered for their class, an interface or a
 * superclass of it, or else field by field through reflection.
 */
public class CloneUtilities {

	private static final Set<Class<?>> IMMUTABLE = Set.of(String.class, Boolean.class, Character.class,
			Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Class.class);

	private static final Map<Class<?>, Cloner> s_cloners = new HashMap<Class<?>, Cloner>();

	protected static class ReflectionCloner implements Cloner {

		public Object deepClone(Object original, Map<Object, Object> cache) throws Exception {
			// A class with no declared no-argument constructor makes this throw
			// NoSuchMethodException.
			Constructor<?> constructor = original.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			Object clone = constructor.newInstance();
			// Cached before the fields are copied, so a field leading back to the original gets
			// this same clone and cycles end.
			cache.put(original, clone);
			for (Class<?> type = original.getClass(); type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(clone, deepCloneReflectionInternal(field.get(original), cache));
					}
				}
			}
			return clone;
		}

		public Object shallowClone(Object original) throws Exception {
			return null;
		}
	}

	static {
		registerCloner(Object.class, new ReflectionCloner());
	}

	public static synchronized void registerCloner(Class<?> type, Cloner cloner) {
		s_cloners.put(type, cloner);
	}

	public static synchronized Cloner getCloner(Class<?> type) {
		// Each class is checked, then its directly declared interfaces, before its superclass, so
		// a cloner for the class wins over one for an interface a superclass declares.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (s_cloners.containsKey(c)) {
				return s_cloners.get(c);
			}
			for (Class<?> face : c.getInterfaces()) {
				if (s_cloners.containsKey(face)) {
					return s_cloners.get(face);
				}
			}
		}
		return s_cloners.get(Object.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> T deepClone(T original) throws Exception {
		return (T) deepCloneReflectionInternal(original, new IdentityHashMap<Object, Object>());
	}

	public static Object deepCloneReflectionInternal(Object original, Map<Object, Object> cache) throws Exception {
		if (original == null || IMMUTABLE.contains(original.getClass()) || original instanceof Enum) {
			return original;
		}
		if (cache.containsKey(original)) {
			return cache.get(original);
		}
		if (original.getClass().isArray()) {
			int length = Array.getLength(original);
			// For int[]{1, 2}, Array.get boxes each element, the Integer comes back unchanged, and
			// Array.set unboxes it into the new int[2].
			Object clone = Array.newInstance(original.getClass().getComponentType(), length);
			cache.put(original, clone);
			for (int i = 0; i < length; i++) {
				Array.set(clone, i, deepCloneReflectionInternal(Array.get(original, i), cache));
			}
			return clone;
		}
		return getCloner(original.getClass()).deepClone(original, cache);
	}
}
