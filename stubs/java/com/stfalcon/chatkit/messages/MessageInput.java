// Stand-in for ChatKit's MessageInput, which is not served: a row of an attachment button, a text
// field and a send button, all made in code (children 0, 1 and 2, no resources needed).
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    private static final long TYPING_DELAY = 1500;
    private final EditText messageInput;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean isTyping;
    private final Runnable typingTimerRunnable = () -> {
        isTyping = false;
        if (typingListener != null) typingListener.onStopTyping();
    };

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The attachment button is always shown here; ChatKit's MessageInput hides it unless the
        // showAttachmentButton attribute is set.
        ImageButton attachmentButton = new ImageButton(context);
        attachmentButton.setId(generateViewId());
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        addView(attachmentButton);

        messageInput = new EditText(context);
        messageInput.setId(generateViewId());
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isTyping) {
                    isTyping = true;
                    if (typingListener != null) typingListener.onStartTyping();
                }
                removeCallbacks(typingTimerRunnable);
                postDelayed(typingTimerRunnable, TYPING_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // This button stays enabled while the field is empty, so onSubmit can receive empty text;
        // ChatKit's MessageInput enables it only while the field has text.
        ImageButton messageSendButton = new ImageButton(context);
        messageSendButton.setId(generateViewId());
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        // The text is cleared when the listener accepts it.
        messageSendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText()))
                messageInput.setText("");
        });
        addView(messageSendButton);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }
}
