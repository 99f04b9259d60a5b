/*
 * Runnable that selects the list position equal to its item count, the index just past the last
 * row, to move the chat list to its end.
 */
package com.seldenia.activity;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$20 implements Runnable
{
	ChatActivity$20(ChatActivity activity) {
		this.activity = activity;
	}

    @Override
    public void run()
    {
    	activity.listView.setSelection(activity.listView.getCount());
    }
    
    final ChatActivity activity;
}
