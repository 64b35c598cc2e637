package com.ti.dvt.control.engine.types;

/**
 * A widget of an activity's configuration; it is not saved with the activity.
 */
public class ConfigWidget {
}
