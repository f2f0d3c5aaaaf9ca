// Stand-in for ChatKit (com.stfalcon.chatkit, not served by any registry), written from the app's calls.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Which holder class and layout show a message. Holders are made by reflection through their
 * (View itemView, Object payload) constructor.
 */
public class MessageHolders {

    private static final int INCOMING_TEXT = 0;
    private static final int OUTCOMING_TEXT = 1;
    private static final int INCOMING_IMAGE = 2;
    private static final int OUTCOMING_IMAGE = 3;

    /** Slots 0-3 as above, then an incoming and an outgoing slot per content type. */
    private final List<Config> configs = new ArrayList<>();
    private final List<ContentType> contentTypes = new ArrayList<>();

    public MessageHolders() {
        // Layout 0: a plain text view made in code
        configs.add(new Config(IncomingTextMessageViewHolder.class, 0));
        configs.add(new Config(OutcomingTextMessageViewHolder.class, 0));
        // The image slots stay null until setIncomingImageConfig or setOutcomingImageConfig is
        // called, so image messages show as text until then. ChatKit sets default image holders
        // and layouts.
        configs.add(null);
        configs.add(null);
    }

    public MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder> holderIn, int layoutIn,
            Class<? extends BaseMessageViewHolder> holderOut, int layoutOut,
            ContentChecker checker) {
        // Type 0 is accepted here, while ChatKit throws IllegalArgumentException for it.
        contentTypes.add(new ContentType(type, configs.size(), checker));
        configs.add(new Config(holderIn, layoutIn));
        configs.add(new Config(holderOut, layoutOut));
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        configs.set(INCOMING_IMAGE, new Config(holder, layout));
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        configs.set(OUTCOMING_IMAGE, new Config(holder, layout));
        return this;
    }

    /** Index of the slot that shows the message on its side. */
    @SuppressWarnings("unchecked")
    int slotFor(IMessage message, boolean outgoing) {
        int side = outgoing ? 1 : 0;
        if (message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null
                && configs.get(INCOMING_IMAGE + side) != null) {
            return INCOMING_IMAGE + side;
        }
        for (ContentType contentType : contentTypes) {
            if (contentType.checker.hasContentFor(message, contentType.type)) {
                return contentType.slot + side;
            }
        }
        return INCOMING_TEXT + side;
    }

    BaseMessageViewHolder<?> create(ViewGroup parent, int slot, Object payload) {
        Config config = configs.get(slot);
        View view;
        if (config.layout == 0) {
            TextView text = new TextView(parent.getContext());
            text.setId(R.id.messageText);
            view = text;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        }
        try {
            // Only a public (View, Object) constructor is used, so any other holder fails with
            // IllegalStateException. ChatKit falls back to a (View) constructor.
            return config.holder.getConstructor(View.class, Object.class).newInstance(view, payload);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + config.holder.getName(), e);
        }
    }

    /** Tells whether a message holds the content of a registered type. */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    /**
     * Fills the views its layout holds by id: R.id.messageText with the text, R.id.messageTime
     * with the time, R.id.image with the image through the adapter's ImageLoader.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {

        protected final Object payload;
        /** Set by the adapter before each bind. */
        ImageLoader imageLoader;
        private final TextView text;
        private final TextView time;
        private final ImageView image;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
            image = itemView.findViewById(R.id.image);
        }

        public void onBind(MESSAGE message) {
            if (text != null) {
                text.setText(message.getText());
            }
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
            if (image != null && imageLoader != null && message instanceof MessageContentType.Image) {
                imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl(), payload);
            }
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends IMessage & MessageContentType.Image>
            extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    private static final class Config {
        final Class<? extends BaseMessageViewHolder> holder;
        final int layout;

        Config(Class<? extends BaseMessageViewHolder> holder, int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    private static final class ContentType {
        final byte type;
        final int slot;
        final ContentChecker checker;

        ContentType(byte type, int slot, ContentChecker checker) {
            this.type = type;
            this.slot = slot;
            this.checker = checker;
        }
    }
}
