// Stand-in for ChatKit's MessagesListAdapter, which is not served: the rows of a MessagesList, newest
// first (the list is drawn reversed), each day's messages followed by their date header; selection
// by long press, copy and delete of the selection, and paging through OnLoadMoreListener.
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private final Set<String> selectedIds = new HashSet<>();
    RecyclerView.LayoutManager layoutManager;

    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        rebuild();
        if (scroll && layoutManager != null) layoutManager.scrollToPosition(0);
    }

    // Adds older messages; reverse when the list runs from old to new.
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        // The argument is copied before it is reversed, so the caller's list keeps its order;
        // ChatKit's addToEnd reverses the passed list itself.
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) Collections.reverse(older);
        this.messages.addAll(older);
        rebuild();
    }

    // Replaces the message with the same id; false when there is none.
    public boolean update(MESSAGE message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(message.getId())) {
                messages.set(i, message);
                rebuild();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        messages.clear();
        selectedIds.clear();
        rebuild();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void disableSelectionMode() {
        selectionListener = null;
        unselectAllItems();
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (MESSAGE message : messages) {
            if (selectedIds.contains(message.getId())) selected.add(message);
        }
        return selected;
    }

    public void deleteSelectedMessages() {
        for (Iterator<MESSAGE> it = messages.iterator(); it.hasNext(); ) {
            if (selectedIds.contains(it.next().getId())) it.remove();
        }
        selectedIds.clear();
        rebuild();
        notifySelectionChanged();
    }

    public void unselectAllItems() {
        selectedIds.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    // Puts the selected messages, one formatted message a paragraph, on the clipboard and ends the selection.
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean reverse) {
        ArrayList<MESSAGE> selected = getSelectedMessages();
        if (reverse) Collections.reverse(selected);
        StringBuilder text = new StringBuilder();
        for (MESSAGE message : selected) {
            if (text.length() > 0) text.append("\n\n");
            text.append(formatter == null ? message.getText() : formatter.format(message));
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text.toString(), text.toString()));
        unselectAllItems();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    void onLoadMore(int page, int totalItemsCount) {
        if (loadMoreListener != null) loadMoreListener.onLoadMore(page, totalItemsCount);
    }

    private void rebuild() {
        items.clear();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < messages.size(); i++) {
            Date createdAt = messages.get(i).getCreatedAt();
            items.add(messages.get(i));
            if (i == messages.size() - 1
                    || !day.format(createdAt).equals(day.format(messages.get(i + 1).getCreatedAt())))
                items.add(createdAt);
        }
        notifyDataSetChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) selectionListener.onSelectionChanged(selectedIds.size());
    }

    private void toggleSelection(MESSAGE message) {
        if (!selectedIds.remove(message.getId())) selectedIds.add(message.getId());
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createHolder(parent, viewType, imageLoader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof Date) {
            holders.bind(holder, item, false);
            return;
        }
        final MESSAGE message = (MESSAGE) item;
        holders.bind(holder, message, selectedIds.contains(message.getId()));
        // With a selection, a tap adds or removes the row; a long press starts the selection
        // when selection mode is on.
        holder.itemView.setOnClickListener(v -> {
            if (!selectedIds.isEmpty()) toggleSelection(message);
            else if (onMessageClickListener != null) onMessageClickListener.onMessageClick(message);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (selectionListener != null) toggleSelection(message);
            else if (onMessageLongClickListener != null) onMessageLongClickListener.onMessageLongClick(message);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }
}
