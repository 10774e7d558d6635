// Stand-in for ChatKit's MessageHolders, which is not served: the holder class, layout and payload
// for each kind of message row, and the holders themselves. The layouts carry the ids bubble and
// messageText (text rows), image (image rows), and optionally messageTime, messageUserAvatar
// (incoming rows) and imageOverlay; the date header layout carries messageText.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolders {

    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_INCOMING_TEXT = 1;
    private static final int VIEW_TYPE_OUTCOMING_TEXT = 2;
    private static final int VIEW_TYPE_INCOMING_IMAGE = 3;
    private static final int VIEW_TYPE_OUTCOMING_IMAGE = 4;

    /**
     * Every kind starts here with no holder class and layout 0, so each kind the list will show,
     * the date header included, must be set before rows are created; ChatKit's MessageHolders
     * starts with its own default holder and layout for every kind.
     */
    private final Class<?>[] holders = new Class<?>[5];
    private final int[] layouts = new int[5];
    private final Object[] payloads = new Object[5];

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return setIncomingTextConfig(holder, layout, null);
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        return set(VIEW_TYPE_INCOMING_TEXT, holder, layout, payload);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return set(VIEW_TYPE_OUTCOMING_TEXT, holder, layout, null);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return set(VIEW_TYPE_INCOMING_IMAGE, holder, layout, null);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return set(VIEW_TYPE_OUTCOMING_IMAGE, holder, layout, null);
    }

    public MessageHolders setDateHeaderLayout(int layout) {
        return set(VIEW_TYPE_DATE_HEADER, null, layout, null);
    }

    private MessageHolders set(int viewType, Class<?> holder, int layout, Object payload) {
        holders[viewType] = holder;
        layouts[viewType] = layout;
        payloads[viewType] = payload;
        return this;
    }

    // A Date item is a date header; a message is outcoming when its user is the sender, and an
    // image row when it has an image URL.
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) return VIEW_TYPE_DATE_HEADER;
        IMessage message = (IMessage) item;
        boolean outcoming = message.getUser().getId().equals(senderId);
        if (message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null)
            return outcoming ? VIEW_TYPE_OUTCOMING_IMAGE : VIEW_TYPE_INCOMING_IMAGE;
        return outcoming ? VIEW_TYPE_OUTCOMING_TEXT : VIEW_TYPE_INCOMING_TEXT;
    }

    // The app's holder classes are built from the inflated row through their (View, Object) constructor.
    RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        if (viewType == VIEW_TYPE_DATE_HEADER) return new DefaultDateHeaderViewHolder(view);
        // Only a public (View, Object) constructor is looked up here; ChatKit's MessageHolders
        // also accepts a holder class with a (View) constructor.
        try {
            BaseMessageViewHolder<?> holder = (BaseMessageViewHolder<?>) holders[viewType]
                    .getConstructor(View.class, Object.class).newInstance(view, payloads[viewType]);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holders[viewType], e);
        }
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, Object item, boolean selected) {
        if (holder instanceof DefaultDateHeaderViewHolder) {
            ((DefaultDateHeaderViewHolder) holder).text.setText(
                    new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format((Date) item));
            return;
        }
        BaseMessageViewHolder<IMessage> messageHolder = (BaseMessageViewHolder<IMessage>) holder;
        messageHolder.isSelected = selected;
        messageHolder.onBind((IMessage) item);
    }

    private static class DefaultDateHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }
    }

    // Binds what every row shows: its selection and its time.
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected Object payload;
        boolean isSelected;
        ImageLoader imageLoader;
        private final TextView time;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(MESSAGE message) {
            itemView.setSelected(isSelected);
            if (time != null)
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }

        void bindAvatar(MESSAGE message) {
            ImageView avatar = itemView.findViewById(R.id.messageUserAvatar);
            // The avatar is loaded even for a null or empty URL, and the view keeps its
            // visibility; ChatKit hides the avatar (GONE) when there is no image loader or no
            // avatar URL.
            if (avatar != null) imageLoader.loadImage(avatar, message.getUser().getAvatar(), null);
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected View bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            bubble.setSelected(isSelected);
            text.setText(message.getText());
            bindAvatar(message);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected View bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            bubble.setSelected(isSelected);
            text.setText(message.getText());
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;
        protected View imageOverlay;

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            // The image loader is called with no null check here; ChatKit's image holders skip
            // loading when no ImageLoader was given.
            imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            if (imageOverlay != null) imageOverlay.setSelected(isSelected);
            bindAvatar(message);
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;
        protected View imageOverlay;

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            // As in the incoming image holder, a null ImageLoader is not checked here, unlike
            // ChatKit.
            imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            if (imageOverlay != null) imageOverlay.setSelected(isSelected);
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }
}
