package com.ti.dvt.control.engine.activities;

import java.util.ArrayList;

/**
 * Supplies activities to the control engine, contributed through the "activityProviders"
 * extension point.
 */
public interface IActivityProvider {

	ArrayList<IActivity> getUseCaseActivities() throws Exception;
}
