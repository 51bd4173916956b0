/*
 * Image view that shows a bitmap from the shared image cache, from a download or from a drawable
 * bundled with the app, and falls back to a placeholder when none can be had. The placeholder and
 * logo bitmaps are static: each is decoded the first time it is needed and shared by every
 * instance. After a bitmap is set, rescale sizes the view from its Scale mode and the parent's
 * width, so callers set the scale and attach the view before calling it.
 */
package com.teldafen.teldafen_sp8100.signal.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.teldafen.teldafen_sp8100.misc.ImagesCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

public class ImageDeluxe extends AppCompatImageView {
    public static final String PLACEHOLDER_IMAGE_NAME = "broken";
    public static final String PLACEHOLDER_LOGO_NAME = "logo";

    private Scale scale;

    private static Bitmap placeholderImage;
    private static Bitmap placeholderLogo;

    public enum Scale {
        NONE(0),
        HALF(1),
        FULL(2),
        PIXEL(3),
        LOGO(4);

        private int rawValue;

        private Scale(int rawCode) {
            rawValue = rawCode;
        }

        /**
         * Any code other than 0 to 3, such as 4 or −1, maps to LOGO.
         */
        public static Scale fromRawValue(int rawCode) {
            switch(rawCode) {
                case 0:
                    return NONE;
                case 1:
                    return HALF;
                case 2:
                    return FULL;
                case 3:
                    return PIXEL;
            }

            return LOGO;
        }
    }

    /**
     * PIXEL mode spreads this many image pixels across the parent's width; for example a
     * 500-pixel-wide parent gives factor 0.5, so an 800-pixel image is sized to 400.
     */
    public static final int PIXELS_MODE_COUNT = 1000;

    /**
     * scale is still null when loadPlaceholder runs here, so the non-logo placeholder is the one
     * shown.
     */
    public ImageDeluxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPlaceholder();

        scale = Scale.NONE;
        setImageBitmap(placeholderImage);
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    /**
     * Shows the cached bitmap if there is one. Otherwise it downloads the image and caches only a
     * successful result; a null result, an interruption or a task failure shows the placeholder.
     */
    public void loadFromURL(String imageURL) {
        Bitmap cachedImage = ImagesCache.getInstance().getImageFromCaches(imageURL);
        if(cachedImage != null) {
            setImageBitmap(cachedImage);
        } else {
            // get() blocks the calling thread until the download ends; connecting and each read
            // wait at most 1 s.
            WebImageTask imageTask = (WebImageTask) new WebImageTask().execute(imageURL);
            try {
                Bitmap image = imageTask.get();
                if(image != null) {
                    setImageBitmap(image);
                    ImagesCache.getInstance().addImageToCaches(imageURL, image);
                } else loadPlaceholder();
            } catch(InterruptedException | ExecutionException e) {
                loadPlaceholder();
            }
        }
    }

    /**
     * The name is cut at its first dot, so "arrow.up.png" looks up the drawable "arrow". An
     * unknown name decodes to null and shows the placeholder.
     */
    public void loadPreloaded(String imageFileName) {
        if(imageFileName.indexOf('.') >= 0) {
            imageFileName = imageFileName.substring(0, imageFileName.indexOf('.'));
        }

        Bitmap preloadedImage = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(imageFileName, "drawable", "com.teldafen.teldafen_sp8100"));

        if(preloadedImage != null) {
            setImageBitmap(preloadedImage);
        } else loadPlaceholder();
    }

    /**
     * Decodes each static placeholder only while it is still null. In LOGO mode it then shows the
     * logo, and in every other mode the broken-image placeholder.
     */
    public void loadPlaceholder() {
        if(placeholderImage == null) {
            placeholderImage = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    PLACEHOLDER_IMAGE_NAME, "drawable", "com.teldafen.teldafen_sp8100"));
        }

        if(placeholderLogo == null) {
            placeholderLogo = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    PLACEHOLDER_LOGO_NAME, "drawable", "com.teldafen.teldafen_sp8100"));
        }

        if(scale == Scale.LOGO) {
            setImageBitmap(placeholderLogo);
        } else setImageBitmap(placeholderImage);
    }

    /**
     * Needs a drawable already set and, outside LOGO, a parent that is an ImageDeluxeView. LOGO
     * and NONE keep factor 1, so the view is sized to the drawable's own size.
     */
    public void rescale() {
        ImageDeluxeView parent = (scale != Scale.LOGO) ? (ImageDeluxeView) getParent() : null;

        Drawable d = getDrawable();
        double scaleFactor = 1.0;

        switch(scale) {
            case HALF:
                // For example, a parent 600 wide and a drawable 200 wide give 1.5, so the target
                // width is 300 and the height grows by the same factor.
                scaleFactor = (parent.getWidth() / 2.0) / d.getIntrinsicWidth();
                break;
            case FULL:
                scaleFactor = ((double) parent.getWidth()) / d.getIntrinsicWidth();
                break;
            case PIXEL:
                scaleFactor = ((double) parent.getWidth()) / PIXELS_MODE_COUNT;
                break;
            case NONE:
            case LOGO:
            default:
                break;
        }

        int targetWidth = (int) Math.round(d.getIntrinsicWidth() * scaleFactor);
        int targetHeight = (int) Math.round(d.getIntrinsicHeight() * scaleFactor);

        // Bounds follow the drawable's aspect ratio only when shrinking; LOGO leaves the current
        // setting as it is.
        if(scale != Scale.LOGO) {
            if(scaleFactor >= 1.0)
                setAdjustViewBounds(false);
            else setAdjustViewBounds(true);
        }

        // Setting the same minimum and maximum fixes the view at the target size.
        setMinimumWidth(targetWidth);
        setMinimumHeight(targetHeight);

        setMaxWidth(targetWidth);
        setMaxHeight(targetHeight);

        if(scale != Scale.NONE && scale != Scale.LOGO) {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            invalidate();
        }
    }

    /**
     * Downloads a single URL off the main thread. Any I/O error, including a connect or read
     * timeout of 1 s, returns null, and so do data that BitmapFactory cannot decode and a call
     * with more or fewer than one URL.
     */
    private class WebImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            if(params.length != 1) return null;

            Bitmap image;

            try {
                URL imageURL = new URL(params[0]);

                URLConnection connection = imageURL.openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                try(InputStream input = connection.getInputStream()) {
                    image = BitmapFactory.decodeStream(input);
                }
            } catch(IOException e) {
                image = null;
            }

            return image;
        }
    }
}
