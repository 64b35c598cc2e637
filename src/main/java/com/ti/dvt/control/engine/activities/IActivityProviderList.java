package com.ti.dvt.control.engine.activities;

import java.util.ArrayList;

/**
 * Hands the control engine its activity providers.
 */
public interface IActivityProviderList {

	ArrayList<IActivityProvider> getActivityProviders();
}
