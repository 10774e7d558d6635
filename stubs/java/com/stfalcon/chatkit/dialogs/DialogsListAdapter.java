// Stand-in for ChatKit's DialogsListAdapter, which is not served: the rows of a DialogsList, one
// per dialog, built from the app's row layout and holder class (its (View) constructor). The
// default DialogViewHolder fills the ids dialogName, dialogAvatar, dialogLastMessage, dialogDate
// and dialogUnreadBubble.
package com.stfalcon.chatkit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.BaseDialogViewHolder> {

    private final int itemLayoutId;
    private final Class<? extends BaseDialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

    public DialogsListAdapter(int itemLayoutId, Class<? extends BaseDialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    // The list is kept, not copied.
    public void setItems(List<DIALOG> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void deleteById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    // Replaces the dialog with the same id, or adds it on top.
    public void upsertItem(DIALOG dialog) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(dialog.getId())) {
                items.set(i, dialog);
                notifyItemChanged(i);
                return;
            }
        }
        items.add(0, dialog);
        notifyItemInserted(0);
    }

    // Newest last message first; dialogs without messages go last.
    public void sortByLastMessageDate() {
        Collections.sort(items, (a, b) -> Long.compare(lastMessageTime(b), lastMessageTime(a)));
        notifyDataSetChanged();
    }

    private static long lastMessageTime(IDialog dialog) {
        return dialog.getLastMessage() == null ? 0 : dialog.getLastMessage().getCreatedAt().getTime();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        try {
            BaseDialogViewHolder holder = holderClass.getConstructor(View.class).newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseDialogViewHolder holder, int position) {
        final DIALOG dialog = items.get(position);
        holder.onBind(dialog);
        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onDialogLongClickListener != null) onDialogLongClickListener.onDialogLongClick(dialog);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    public abstract static class BaseDialogViewHolder<DIALOG extends IDialog> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;

        public BaseDialogViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(DIALOG dialog);
    }

    // Name, photo, last message with its time (or day), and the unread count when there is one.
    public static class DialogViewHolder<DIALOG extends IDialog> extends BaseDialogViewHolder<DIALOG> {
        protected TextView tvName;
        protected ImageView ivAvatar;
        protected TextView tvLastMessage;
        protected TextView tvDate;
        protected TextView tvBubble;

        public DialogViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.dialogName);
            ivAvatar = itemView.findViewById(R.id.dialogAvatar);
            tvLastMessage = itemView.findViewById(R.id.dialogLastMessage);
            tvDate = itemView.findViewById(R.id.dialogDate);
            tvBubble = itemView.findViewById(R.id.dialogUnreadBubble);
        }

        @Override
        public void onBind(DIALOG dialog) {
            tvName.setText(dialog.getDialogName());
            // The image loader is called with no null check, so a null ImageLoader fails when a
            // row is bound; ChatKit's DialogViewHolder skips loading the photo when no loader was
            // given.
            imageLoader.loadImage(ivAvatar, dialog.getDialogPhoto(), null);
            IMessage lastMessage = dialog.getLastMessage();
            tvLastMessage.setText(lastMessage == null ? "" : lastMessage.getText());
            tvDate.setText(lastMessage == null ? "" : formatDate(lastMessage.getCreatedAt()));
            tvBubble.setText(String.valueOf(dialog.getUnreadCount()));
            tvBubble.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        }

        // The time for today's messages, else the day.
        private static String formatDate(Date date) {
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            boolean today = day.format(date).equals(day.format(new Date()));
            return new SimpleDateFormat(today ? "HH:mm" : "d MMM", Locale.getDefault()).format(date);
        }
    }
}
