/*
 * Scroll listener that records whether the list is at its bottom and whether it is moving upward.
 * It starts loading older messages when the first visible row reaches 0 during an upward scroll.
 */
package com.seldenia.activity;

import android.view.View;
import android.widget.AbsListView;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$12
    implements android.widget.AbsListView.OnScrollListener
{

    ChatActivity$12(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onScrollStateChanged(AbsListView abslistview, int i)
    {
    }

    @Override
    public void onScroll(AbsListView abslistview, int i, int j, int k)
    {
        // first visible + visible count >= total means the last row is on screen; e.g. 10 + 5 >=
        // 15 sets atBottom and hides the scroll button.
        if(i + j >= k)
        {
            chatActivity.atBottom = true;
            chatActivity.scrollToBottomButton.setVisibility(View.GONE);
        } else
        {
            chatActivity.atBottom = false;
        }
        if(i >= chatActivity.lastFirstVisible)
            chatActivity.scrollingUp = false;
        else
            chatActivity.scrollingUp = true;
        chatActivity.lastFirstVisible = i;
        // A repeated callback at row 0 does not reload, because first visible equal to
        // lastFirstVisible sets scrollingUp to false; each trigger posts one load after 200 ms.
        if(i == 0 && chatActivity.scrollingUp)
        {
            chatActivity.loadMoreProgress.setVisibility(View.VISIBLE);
            chatActivity.contentView.postDelayed(new ChatActivity$12$1(this), 200L);
        }
    }

    final ChatActivity chatActivity;
}
