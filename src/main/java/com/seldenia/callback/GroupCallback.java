/*
 * Callback reporting either a group id alone or an id with UserProfiles.
 */
package com.seldenia.callback;

import com.seldenia.UserProfile;

import java.util.List;

public interface GroupCallback {
	void onGroupId(int id);
	void onGroupList(int id, List<UserProfile> l);
}
