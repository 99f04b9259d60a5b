/*
 * Screen that hosts a ConversationFragment in the v_contain container, under a chat-history title
 * with an up arrow that is routed through onBackPressed.
 */
package com.seldenia.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.seldenia.R;
import com.seldenia.voice.ConversationFragment;

public class ConversationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_contain);
        getSupportActionBar().setTitle(R.string.seldenia_chat_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so adding one only on a
        // fresh start avoids a second copy in the container.
        if (savedInstanceState == null) {
            ConversationFragment detail = new ConversationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.v_contain, detail).commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        // Every item is reported as handled, including ones this screen does not know.
        return true;
    }


}
