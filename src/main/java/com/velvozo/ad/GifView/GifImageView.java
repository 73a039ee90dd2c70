package com.velvozo.ad.GifView;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.nio.ByteBuffer;

/**
 * An ImageView that plays a GIF given as bytes, decoded by the platform's ImageDecoder.
 */
public class GifImageView extends ImageView {
    public boolean swtow;
    private byte[] bytes;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the bytes; nothing is shown until startAnimation.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Shows the decoded GIF and starts its frames; without bytes, or with bytes that do not
     * decode, the view stays empty.
     */
    public void startAnimation() {
        if (bytes == null) {
            return;
        }
        try {
            // ImageDecoder needs API 28 or later. An animated GIF decodes to an
            // AnimatedImageDrawable, which is Animatable.
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            setImageDrawable(drawable);
            // A still image is shown as it is.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
