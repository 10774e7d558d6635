package com.galrilio.egyptianseries2.chatroom;

import androidx.appcompat.widget.SearchView;

/**
 * Query listener of the friends search box. The suggestions list filters the friend names itself
 * as the query changes; a submitted query that is a friend's exact name opens that conversation.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {

    final ChatFriendsFragment fragment;

    SearchQueryListener(ChatFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves the SearchView to hide the keyboard and the suggestions.
        return fragment.openConversationByName(query.trim());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
