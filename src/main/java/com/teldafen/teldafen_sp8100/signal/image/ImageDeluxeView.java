/*
 * Row that shows one of two ImageDeluxe images, on or off, chosen by a state that both the device
 * and touches change. The constructor reads a flags byte for scale, image source, logo use and
 * button behaviour. setFEXTENDED then loads the images, or for a logo stores its source in
 * preferences, and setFVAL sets the state from a received value. Touches on a button send the new
 * value through the shared packet handler, and each state change ends in redrawImage, which swaps
 * the shown child and rescales it.
 */
package com.teldafen.teldafen_sp8100.signal.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.Utils;
import com.teldafen.teldafen_sp8100.packet.BluetoothPacketHandler;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;
import com.teldafen.teldafen_sp8100.signal.SignalViewInterface;

public class ImageDeluxeView extends RowLayoutDeluxe implements SignalViewInterface {
    // Flags-byte bits
    public static final byte PUSH_BUTTON_BIT_MASK = 0x20;
    public static final byte BUTTON_BIT_MASK = 0x10;
    public static final byte PRELOADED_BIT_MASK = 0x04;
    public static final byte LOGO_BIT_MASK = 0x08;
    /**
     * For example, flags 0x35 give scale 1 (HALF), preloaded, button and push button, with the
     * logo bit off.
     */
    public static final byte SCALE_BIT_MASK = 0x03;

    /**
     * Positions in the string list decoded by setFEXTENDED.
     */
    public static final int OFF_IMAGE_INDEX = 1;
    public static final int ON_IMAGE_INDEX = 0;

    /**
     * Values sent to the device for on and off.
     */
    public static final int ON_FVAL = 1;
    public static final int OFF_FVAL = 0;

    public static final int FLAGS_INDEX = 0;

    private Context context;

    /**
     * Identifies this view in the update requests sent on touch.
     */
    private int viewIndex;

    // Config Props
    private boolean usePreloaded;
    private boolean useAsButton;
    private boolean useAsLogo;
    private boolean useAsPushButton;
    /**
     * True while only one image is loaded; the on image is then shown whatever the state.
     */
    private boolean singleImage;
    private ImageDeluxe.Scale scale;

    /**
     * True shows the on image. It starts true and becomes false once an off image is loaded.
     */
    private boolean state;

    private ImageDeluxe onImage;
    private ImageDeluxe offImage;

    /**
     * fConfig must hold at least the flags byte.
     */
    public ImageDeluxeView(Context context, AttributeSet attrs, byte[] fConfig) {
        super(context, attrs, null);
        this.context = context;
        state = true;

        onImage = new ImageDeluxe(context, attrs);
        offImage = new ImageDeluxe(context, attrs);

        parseFConfig(fConfig);
    }

    /**
     * A logo view stores its source in preferences instead of loading an image, so it stays out of
     * the EZView.
     */
    public boolean shouldBeAddedToEZView() {
        return !useAsLogo;
    }

    public void redrawImage() {
        ImageDeluxe activeImage;

        onImage.setAlpha(0f);
        offImage.setAlpha(0f);

        if(state || singleImage)
            activeImage = onImage;
        else activeImage = offImage;

        setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);

        activeImage.setAlpha(1f);
        // In read-only mode the image is shown disabled.
        activeImage.setEnabled(!AuthController.getInstance().getReadOnly());

        // The active image is attached before rescale, because rescale reads the width of its
        // parent.
        removeAllViews();
        addView(activeImage);

        activeImage.setScale(scale);
        activeImage.rescale();
        invalidate();
    }

    private void parseFConfig(byte[] fConfig) {
        byte configByte = fConfig[FLAGS_INDEX];

        // The two scale bits give only 0 to 3, so the scale is never LOGO; logo handling has its
        // own bit.
        scale = ImageDeluxe.Scale.fromRawValue((configByte & SCALE_BIT_MASK));
        useAsButton = (configByte & BUTTON_BIT_MASK) != 0;
        useAsPushButton = (configByte & PUSH_BUTTON_BIT_MASK) != 0;
        useAsLogo = (configByte & LOGO_BIT_MASK) != 0;
        usePreloaded = (configByte & PRELOADED_BIT_MASK) != 0;
    }

    @Override
    public void setViewIndex(int index) {
        viewIndex = index;
    }

    @Override
    public void setFVAL(int fval) {
        // Any positive value means on; zero or a negative value means off.
        state = fval > 0;
        redrawImage();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setFEXTENDED(byte[] fExtended) {
        singleImage = true;

        if(!useAsLogo) {
            // The first string is the on image and an optional second one is the off image. With
            // two images the view starts off; with one it always shows the on image. loadFromURL
            // blocks this thread until each download ends or times out.
            String[] imageURLs = Utils.makeStrings(fExtended);

            if(usePreloaded) {
                onImage.loadPreloaded(imageURLs[ON_IMAGE_INDEX]);

                if(imageURLs.length >= 2) {
                    offImage.loadPreloaded(imageURLs[OFF_IMAGE_INDEX]);
                    singleImage = false;
                    state = false;
                }
            } else {
                onImage.loadFromURL(imageURLs[ON_IMAGE_INDEX]);

                if(imageURLs.length >= 2) {
                    offImage.loadFromURL(imageURLs[OFF_IMAGE_INDEX]);
                    singleImage = false;
                    state = false;
                }
            }
            redrawImage();
        } else {
            // A logo only stores, in the logoPreferences file, whether it is bundled and its
            // source text; no image is loaded into this view.
            SharedPreferences.Editor logoPreferenceEditor = context.getSharedPreferences("logoPreferences", Context.MODE_PRIVATE).edit();
            String logoImageURL = Utils.bytesToString(fExtended);

            logoPreferenceEditor.putBoolean("preloaded loao", usePreloaded);
            logoPreferenceEditor.putString("logo url", logoImageURL);
            logoPreferenceEditor.apply();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims down, up and cancel events from the child image so this view's onTouchEvent
        // handles them, while other actions such as moves still reach the child.
        return event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            // A push button turns on and sends ON_FVAL at once, while a toggle does nothing until
            // it is released.
            case MotionEvent.ACTION_DOWN:
                if(useAsButton) {
                    if(useAsPushButton) {
                        state = true;
                        redrawImage();
                        if(!AuthController.getInstance().getReadOnly())
                            ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, BluetoothPacketHandler.SendReqUpdateMask.SET, ON_FVAL, false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch releases a push button but leaves a toggle as it was.
                if(useAsButton && (useAsPushButton || event.getAction() == MotionEvent.ACTION_UP)) {
                    // For a toggle, release flips the state and sends it; for example off becomes
                    // on and sends 1. A push button is forced off and sends 0 whatever its state
                    // was.
                    state = !state;
                    int fval = state ? ON_FVAL : OFF_FVAL;

                    if(useAsPushButton) {
                        state = false;
                        fval = OFF_FVAL;
                    }

                    redrawImage();
                    // In read-only mode the image still changes, but nothing is sent.
                    if(!AuthController.getInstance().getReadOnly())
                        ApplicationController.mPacketHandler.queueReqUpdate(viewIndex, BluetoothPacketHandler.SendReqUpdateMask.SET, fval, false);
                }
                break;
        }

        // Every event is consumed, whether or not the view acts as a button.
        return true;
    }
}
