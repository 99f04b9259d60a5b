// Stand-in for the Facebook SDK 3.x (com.facebook.model.GraphUser), which is not served: a Graph API
// user.
package com.facebook.model;

/**
 * Only these four getters exist here; the SDK's GraphUser also has others, such as getFirstName
 * and getLocation.
 */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getBirthday();

	String getLink();
}
