/*
 * Resets the home activity's toolbar when the friends-list search field loses focus.
 */
package com.galrilio.egyptianseries2.chatroom;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.galrilio.egyptianseries2.activities.HomeActivity;

class SearchFocusListener implements View.OnFocusChangeListener {

    final SearchView.SearchAutoComplete searchAutoComplete;
    final ChatFriendsFragment fragment;

    SearchFocusListener(ChatFriendsFragment fragment, SearchView.SearchAutoComplete searchAutoComplete) {
        this.fragment = fragment;
        this.searchAutoComplete = searchAutoComplete;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Reads the field's own focus instead of hasFocus, so any focus change that leaves the
        // field unfocused resets the toolbar.
        if (!searchAutoComplete.isFocused()) {
            HomeActivity.getInstance().resetToolbar();
        }
    }
}
