/*
 * Fetches a static JSON file of default tank images from the cloud templates path with a GET.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class DefaultTankImagesRequest extends CloudRequest {
	public DefaultTankImagesRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/templates/default_tank_images.json", responseListener);
	}
}
