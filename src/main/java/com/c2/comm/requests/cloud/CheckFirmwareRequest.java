/*
 * Builds a cloud GET that checks for firmware for one image type, passing the current version and
 * asking for a JSON reply.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.AppConstants;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class CheckFirmwareRequest extends CloudRequest {
	public CheckFirmwareRequest(AppConstants.ImageId firmwareType, String currentVersion, boolean allowDowngrade, ResponseListener responseListener) {
		// The version is concatenated as given. With allowDowngrade the query also gains
		// "&list=true&downgrade=true"; without it, the query ends at "&format=json".
		super(Request.Method.GET,
				"/firmware/mobius/check" +
						"?version=" + currentVersion +
						"&image=" + firmwareType.getValue() +
						"&format=json" +
						(allowDowngrade ? "&list=true&downgrade=true" : ""),
				responseListener);
	}
}
