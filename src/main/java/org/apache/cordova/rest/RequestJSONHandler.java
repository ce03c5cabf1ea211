/*
 * A Volley JSON request that passes each raw network response to a callback before parsing it, and
 * that can replace the default request headers.
 */
package org.apache.cordova.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class RequestJSONHandler extends JsonObjectRequest{
	RestResponseInterface re = null;
	Map<String, String> header = null;
	public RequestJSONHandler(int method, String url,
			JSONObject jsonRequest,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, RestResponseInterface re,Map<String, String> header) {
		super(method, url, jsonRequest, listener, errorListener);
		this.re = re;
		this.header = header;
	}
	 @Override
	    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		 // The callback sees the raw response, with status and headers, before the body is parsed
		 // into JSON.
		 re.netWorkHeaderResponse(response);
		 return super.parseNetworkResponse(response);
	    }
	 
	 @Override
	    public Map<String, String> getHeaders() throws AuthFailureError {
		 // A null map keeps Volley's default headers; any non-null map, even an empty one,
		 // replaces them.
		 if(header == null)  return super.getHeaders();
		 else return header;
	 }

}
