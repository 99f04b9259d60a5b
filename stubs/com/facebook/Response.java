// Stand-in for the Facebook SDK 3.x (com.facebook.Response), which is not served: the answer to a
// Graph request; its graph object is null when the request could not be answered.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	/**
	 * The request is stored but not exposed: the SDK offers getRequest, and this stub doesn't.
	 */
	private final Request request;
	private final GraphObject graphObject;
	private final FacebookException error;

	Response(Request request, GraphObject graphObject, FacebookException error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final FacebookException getError() {
		return error;
	}
}
