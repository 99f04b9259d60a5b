/*
 * Click listener for the scroll-to-bottom button: it hides the button, then posts ChatActivity$1$1
 * on contentView with a 200 ms delay to select the last list position.
 */
package com.seldenia.activity;

import android.view.View;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$1
    implements android.view.View.OnClickListener
{
    ChatActivity$1(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onClick(View view)
    {
        chatActivity.scrollToBottomButton.setVisibility(View.GONE);
        chatActivity.contentView.postDelayed(new ChatActivity$1$1(this), 200L);
    }

    final ChatActivity chatActivity;
}
