package com.ti.dvt.control.engine.types;

/**
 * Marks objects that activities run; they are deep-cloned field by field.
 */
public interface IRun {
}
