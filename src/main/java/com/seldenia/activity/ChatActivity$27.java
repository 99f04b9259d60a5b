/*
 * Runnable that calls ChatActivity.refreshView on the given activity when run.
 */
package com.seldenia.activity;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$27 implements Runnable
{
	ChatActivity$27(ChatActivity activity) {
		this.activity = activity;
	}

    @Override
    public void run()
    {
    	ChatActivity.refreshView(activity);
    }

    final ChatActivity activity;
}
