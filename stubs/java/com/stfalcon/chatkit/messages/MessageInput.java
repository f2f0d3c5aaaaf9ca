// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.stfalcon.chatkit.R;

/**
 * The chat's input row, made from XML: an attachment button, the text field and the send button.
 * Send hands the text to the InputListener and clears the field when the listener accepts it.
 */
public class MessageInput extends LinearLayout {

    /** Gets the typed text; true when it was taken and the field may be cleared. */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private final EditText messageInput;
    private final ImageButton sendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Always shown here; ChatKit's MessageInput hides the attachment button unless its
        // showAttachmentButton attribute is set.
        ImageButton attachmentButton = new ImageButton(context);
        attachmentButton.setId(R.id.attachmentButton);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        addView(attachmentButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageInput = new EditText(context);
        messageInput.setId(R.id.messageInput);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new ImageButton(context);
        sendButton.setId(R.id.messageSendButton);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        // The send button always stays enabled, and blank text is just not sent; ChatKit disables
        // the button while the field is empty.
        sendButton.setOnClickListener(v -> {
            CharSequence text = messageInput.getText();
            if (inputListener != null && text.toString().trim().length() > 0
                    && inputListener.onSubmit(text)) {
                messageInput.setText("");
            }
        });
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public ImageButton getButton() {
        return sendButton;
    }
}
