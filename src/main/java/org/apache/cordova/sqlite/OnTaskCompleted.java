package org.apache.cordova.sqlite;

/**
 * this interface will used to trigger the call-back functions to perform some 
 * post execution step in particular Activities.
 */
public interface OnTaskCompleted{
	/**
	 * Called once the background work has finished.
	 */
	public void onTaskCompleted();
}
