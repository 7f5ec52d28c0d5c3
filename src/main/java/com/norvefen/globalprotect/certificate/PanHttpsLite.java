/*
 * Runs HTTPS requests while keeping every in-flight request in a shared static list, so stopAll
 * can cancel them from another thread. request registers a numbered PanHttpsRequest, executes it
 * without holding the lock, then releases it by its id.
 */
package com.norvefen.globalprotect.certificate;

import com.norvefen.globalprotect.util.Log;

import java.util.ArrayList;

public class PanHttpsLite {

	/**
	 * Only incremented under the class lock, so ids start at 1 and stay distinct until the int
	 * overflows.
	 */
	private static int requestCounter;
	private static ArrayList<PanHttpsRequest> activeRequests = new ArrayList<PanHttpsRequest>();

	public static String request(String httpMethod, String address, String path, String payload, String propString) {
		ConnectionConfig connConfig = ConnectionConfig.create(address, path, propString);
		PanHttpsRequest httpReq = newRequest();
		String result;

		result = httpReq.executeRequest(httpMethod, payload, connConfig);
		Log.DEBUG("PanHttpsLite: result: \n" + result);

		release(httpReq.getRequestId());
		return result;
	}

	public static synchronized void stopAll() {
		Log.DEBUG("PanHttpsLite: stop http requests");
		for (int i = 0; i < activeRequests.size(); ++i) {
			activeRequests.get(i).cancel();
		}
	}

	private static synchronized PanHttpsRequest newRequest() {
		PanHttpsRequest item = new PanHttpsRequest(++requestCounter);
		activeRequests.add(item);
		return item;
	}

	private static synchronized void release(int reqId) {
		for (int i = 0; i < activeRequests.size(); ++i) {
			if (reqId == activeRequests.get(i).getRequestId()) {
				activeRequests.remove(i);
				break;
			}
		}
	}

}
