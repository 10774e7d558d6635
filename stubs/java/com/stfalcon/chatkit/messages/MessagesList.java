// Stand-in for ChatKit's MessagesList, which is not served: a RecyclerView drawn from the bottom
// (reversed LinearLayoutManager) that asks its MessagesListAdapter for older messages when
// scrolled near their end.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.layoutManager = layoutManager;
        addOnScrollListener(new LoadMoreScrollListener(layoutManager, adapter));
        super.setAdapter(adapter);
    }

    // Asks for the next page once the last rows show, then waits until the row count changes.
    private static class LoadMoreScrollListener extends OnScrollListener {
        private static final int VISIBLE_THRESHOLD = 5;
        private final LinearLayoutManager layoutManager;
        private final MessagesListAdapter<?> adapter;
        private int page;
        private int previousTotal;
        private boolean loading;

        LoadMoreScrollListener(LinearLayoutManager layoutManager, MessagesListAdapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int total = layoutManager.getItemCount();
            if (total < previousTotal) page = 0;
            if (total != previousTotal) loading = false;
            previousTotal = total;
            if (!loading && total > 0
                    && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
                loading = true;
                adapter.onLoadMore(++page, total);
            }
        }
    }
}
