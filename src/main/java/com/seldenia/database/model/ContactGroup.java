/*
 * Describes a contact group whose members are kept both as a JSON array of ids in contactIdsJson
 * and as AzContact objects in an in-memory list. getContacts fills the list on first use by
 * resolving each id through the ContactCache2 singleton, and calls SeldeNiaUtils.requestUserInfo
 * for ids that are not cached. setContacts goes the other way and rewrites the JSON from a list.
 * getContactCount prefers cachedCount, and a separate list holds selected ids without duplicates.
 */
package com.seldenia.database.model;

import android.annotation.SuppressLint;

import com.seldenia.cache.ContactCache2;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户群组实体
 */
public class ContactGroup {
    public static int TYPE_ON = 1;
    public static int TYPE_OFF = 0;
    public static int MODE_ON = 1;
    public static int MODE_OFF = 0;
    /**
     * type and status default to TYPE_OFF and MODE_OFF, both 0, so a newly built group reports
     * isPrivate() as true.
     */
    private int groupId,
            ownerId,
            pendingCount = 0,
            cachedCount, // 缓存成员数
            type = TYPE_OFF,
            status = MODE_OFF;
    private String name = "",
            description = "",
            contactIdsJson = "";// 群成员id数组
    private List<AzContact> contacts = new ArrayList<>();// 已缓存成员列表
    private List<Integer> selectedIds = new ArrayList<>();

    public ContactGroup() {
    }

    public ContactGroup(int groupId, String name, int ownerId, String description, String contactIdsJson, int type) {
        this.groupId = groupId;
        this.name = name;
        this.ownerId = ownerId;
        this.description = description;
        this.contactIdsJson = contactIdsJson;
        this.type = type;
    }

    /**
     * Leaves ownerId at 0, which getContacts then compares against each contact's state.
     */
    public ContactGroup(int groupId, String name, String description, String contactIdsJson, int type) {
        this.groupId = groupId;
        this.name = name;
        this.description = description;
        this.contactIdsJson = contactIdsJson;
        this.type = type;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContactIdsJson() {
        return this.contactIdsJson;
    }

    public void setContactIdsJson(String contactIdsJson) {
        this.contactIdsJson = contactIdsJson;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getCachedCount() {
        return this.cachedCount;
    }

    public void setCachedCount(int cachedCount) {
        this.cachedCount = cachedCount;
    }

    public boolean isPrivate() {
        return this.type == TYPE_OFF;
    }

    /**
     * Once the internal list holds any entry, it is returned as is, not as a copy. While it is
     * empty, each call rebuilds it from contactIdsJson, so ids that are still not cached are
     * requested again every time. If the JSON cannot be parsed, the contacts added before the
     * error are returned.
     */
    public List<AzContact> getContacts() {
        if (this.contacts != null && this.contacts.size() > 0) {
            return this.contacts;
        } else {
            try {
                JSONArray array = new JSONArray(this.contactIdsJson);

                for (int i = 0; i < array.length(); ++i) {
                    int contactId = array.getInt(i);
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
                    if (contact != null) {
                        // A cached contact whose state equals this group's ownerId is flagged as
                        // selected on the object the cache lookup returned.
                        if (contact.getState() == this.ownerId) {
                            contact.setSelected(true);
                        }

                        this.contacts.add(contact);
                    } else {
                        // 本地没有缓存，向服务端请求该用户信息
                        SeldeNiaUtils.requestUserInfo(contactId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this.contacts;
        }
    }

    public List<Integer> getSelectedIds() {
        return this.selectedIds;
    }

    /**
     * Ids already present are skipped, so each id appears at most once.
     */
    @SuppressLint("UseValueOf")
    public void addSelectedId(int id) {
        Integer value = new Integer(id);
        if (!this.selectedIds.contains(value)) {
            this.selectedIds.add(value);
        }

    }

    /**
     * Boxing id into an Integer makes remove() match by value; passing the plain int would remove
     * the element at that index instead.
     */
    @SuppressLint("UseValueOf")
    public void removeSelectedId(int id) {
        Integer value = new Integer(id);
        if (this.selectedIds.contains(value)) {
            this.selectedIds.remove(value);
        }

    }

    /**
     * A null list is ignored. Otherwise the given list becomes the internal one, shared with the
     * caller, and contactIdsJson is rebuilt from each contact's getState(). For example, contacts
     * with states 5 and 8 produce "[5,8]".
     */
    public void setContacts(List<AzContact> contacts) {
        if (contacts != null) {
            this.contacts = contacts;
            JSONArray array = new JSONArray();

            for (AzContact contact : contacts) {
                array.put(contact.getState());
            }

            this.contactIdsJson = array.toString();
        }

    }

    /**
     * A positive cachedCount wins; otherwise the JSON array length is returned, so cachedCount 0
     * with contactIdsJson "[3,7,9]" gives 3. JSON that cannot be parsed falls back to cachedCount.
     */
    public int getContactCount() {
        if (this.cachedCount > 0) {
            return this.cachedCount;
        } else {
            try {
                JSONArray array = new JSONArray(this.contactIdsJson);
                return array.length();
            } catch (JSONException e) {
                e.printStackTrace();
                return this.cachedCount;
            }
        }
    }
}
