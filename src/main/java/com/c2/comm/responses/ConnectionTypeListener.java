/*
 * Callback told which AppConstants.Connection type a connection was made over.
 */
package com.c2.comm.responses;

import com.c2.comm.AppConstants;

public interface ConnectionTypeListener {
	void connected(AppConstants.Connection connection);
}
