/*
 * Callback through which RequestJSONHandler hands each raw network response to its owner.
 */
package org.apache.cordova.rest;

import com.android.volley.NetworkResponse;

public interface RestResponseInterface {
	public void netWorkHeaderResponse(NetworkResponse response);
}
