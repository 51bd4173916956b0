/*
 * Provides a push button whose look comes from two shared static styles. One is a global style set
 * from module configuration. The other is a branded style, which a button adopts when its row
 * holds at least a set number of buttons. Each button copies the global style when it is
 * constructed and may overlay branded fields in init, so styles must be set before buttons are
 * built. FCONFIG chooses one- or two-state text, stretching and LED colours, FVAL sets the state
 * and LED for this button's row index, and FEXTENDED supplies the labels. Backgrounds are either a
 * gradient that is recoloured while pressed, or images scaled to the button width and to a height
 * counted in text lines.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.misc.ImagesCache;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class ButtonDeluxe extends AppCompatButton {
	private final static boolean D = false;

	private final static int STYLE_NORMAL_CODE = 2;
	private final static int STYLE_IMAGES_CODE = 7;

	/**
	 * Holds two independent groups of settings. The normal group (colours, border, radius, margin,
	 * text size) is flagged by provided, and the extra group (gravity, image height, images) is
	 * flagged by providedExtra. The defaults only clear these flags and leave the stored values in
	 * place.
	 */
	private static class Style {
		private int radius;
		private int border;
		private int innerMargin;
		private int colorBorderVal;
		private int colorBackgroundTopVal;
		private int colorBackgroundBottomVal;
		private int colorTextVal;
		private int minButtonsToApplyBranded = 0;
		private int minButtonsToApplyBrandedExtra = 0;
		private int textGravity;
		private int maxHeight;
		private Bitmap onImage;
		private Bitmap offImage;
		private boolean imagesPreloaded; // true if preloaded, false if from internet
		private boolean imagesForLEDStates;
		private int textSizeDelta;
		private boolean provided;
		private boolean providedExtra;
		private static final int defaultTextSize = 18;

		public Style() {
			setDefaults();
		}

		public Style(Style s) {
			radius = s.radius;
			border = s.border;
			colorBorderVal = s.colorBorderVal;
			colorBackgroundTopVal = s.colorBackgroundTopVal;
			colorBackgroundBottomVal = s.colorBackgroundBottomVal;
			colorTextVal = s.colorTextVal;
			textSizeDelta = s.textSizeDelta;
			provided = s.provided;
			innerMargin = s.innerMargin;

			textGravity = s.textGravity;
			maxHeight = s.maxHeight;
			imagesPreloaded = s.imagesPreloaded;
			onImage = s.onImage;
			offImage = s.offImage;
			imagesForLEDStates = s.imagesForLEDStates;
			providedExtra = s.providedExtra;

		}

		private void setDefault() {
			provided = false;
		}

		private void setDefaultExtra() {
			providedExtra = false;
		}

		private void setDefaults() {
			setDefault();
			setDefaultExtra();
		}

		public void copyStyle(Style s) {
			radius = s.radius;
			border = s.border;
			colorBorderVal = s.colorBorderVal;
			colorBackgroundTopVal = s.colorBackgroundTopVal;
			colorBackgroundBottomVal = s.colorBackgroundBottomVal;
			colorTextVal = s.colorTextVal;
			textSizeDelta = s.textSizeDelta;
			provided = s.provided;
			innerMargin = s.innerMargin;
		}

		public void copyStyleExtra(Style s) {
			textGravity = s.textGravity;
			maxHeight = s.maxHeight;
			imagesPreloaded = s.imagesPreloaded;
			onImage = s.onImage;
			offImage = s.offImage;
			imagesForLEDStates = s.imagesForLEDStates;
			providedExtra = s.providedExtra;
		}

	}

	/**
	 * Shared by all buttons, but a change only reaches buttons created afterwards, because each
	 * button copies it into currStyle at construction.
	 */
	private static Style globalStyle = new Style();
	private static Style brandedStyle = new Style();

	private Style currStyle = new Style(globalStyle);

	private int rowIndex = 0;

	private int ledValue = 0;
	private Drawable ledImage = null;
	private int ledResId0 = R.drawable.led_hori_gray;
	private int ledResId1 = R.drawable.led_hori_gray;

	private int stateValue = 0; // 1 if fval&button
	private String stateString0 = null;
	private String stateString1 = null;
	private boolean oneStateButton = false;
	private BitmapDrawable onBackground = null;
	private BitmapDrawable offBackground = null;

	private int mMaxHeight = 0;
	private int mMaxWidth = 0;

	private boolean mMaxWidthRequired = false;

	private int buttonsInRow = 0;
	private boolean stretch = false;

	private View.OnTouchListener userOnTouchListener = null;
	/**
	 * Restyles the button on down, up and cancel before forwarding the event. If the user listener
	 * consumes the event, nothing else happens. Otherwise ACTION_UP triggers performClick, and
	 * returning false lets the superclass handle the event as well.
	 */
	private View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean action = false;

			if (event.getAction() == MotionEvent.ACTION_DOWN)
				applyStyle(true);
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				applyStyle(false);

			if (userOnTouchListener != null)
				action = userOnTouchListener.onTouch(v, event);

			if (action)
				return true;

			if (event.getAction() == MotionEvent.ACTION_UP)
				v.performClick();

			return false;
		}
	};

	public ButtonDeluxe(Context context, int buttonsInRow) {
		super(context);

		this.buttonsInRow = buttonsInRow;
		init(context);
	}

	public ButtonDeluxe(Context context, AttributeSet attrs, int buttonsInRow) {
		super(context, attrs);
		this.buttonsInRow = buttonsInRow;

		init(context);
	}

	public static void setStyle(int radius, int border, int textSizeDelta, int colorBorderVal, int colorBackgroundTopVal,
			int colorBackgroundBottomVal, int colorTextVal, int innerMargin) {

		globalStyle.provided = true;

		globalStyle.radius = radius;
		globalStyle.border = border;
		globalStyle.textSizeDelta = textSizeDelta;
		globalStyle.colorBorderVal = colorBorderVal;
		globalStyle.colorBackgroundTopVal = colorBackgroundTopVal;
		globalStyle.colorBackgroundBottomVal = colorBackgroundBottomVal;
		globalStyle.colorTextVal = colorTextVal;
		globalStyle.innerMargin = innerMargin;

	}

	public static void setStyle(int textGravity, int maxHeight, boolean imagesPreloaded, Bitmap on, Bitmap off) {
		globalStyle.providedExtra = true;

		globalStyle.textGravity = textGravity;
		// A max height of 0 becomes 1, so an image background is always at least one text line
		// tall.
		if (maxHeight == 0)
			maxHeight++;
		globalStyle.maxHeight = maxHeight;
		globalStyle.imagesPreloaded = imagesPreloaded;
		globalStyle.onImage = on;
		globalStyle.offImage = off;

	}

	public static void setBrandedStyle(int minButtonsToApplyBranded, int radius, int border, int textSizeDelta,
			int colorBorderVal, int colorBackgroundTopVal, int colorBackgroundBottomVal, int colorTextVal,
			int innerMargin) {
		brandedStyle.minButtonsToApplyBranded = minButtonsToApplyBranded;

		brandedStyle.provided = true;

		brandedStyle.radius = radius;
		brandedStyle.border = border;
		brandedStyle.textSizeDelta = textSizeDelta;
		brandedStyle.colorBorderVal = colorBorderVal;
		brandedStyle.colorBackgroundTopVal = colorBackgroundTopVal;
		brandedStyle.colorBackgroundBottomVal = colorBackgroundBottomVal;
		brandedStyle.colorTextVal = colorTextVal;
		brandedStyle.innerMargin = innerMargin;

	}

	public static void setBrandedStyle(int minButtonsToApplyBrandedExtra, int textGravityByte, int maxHeight,
			boolean imagesPreloaded, boolean imagesForLEDStates, String imagesUrls) {

		brandedStyle.minButtonsToApplyBrandedExtra = minButtonsToApplyBrandedExtra;
		brandedStyle.providedExtra = true;

		// The gravity arrives as a byte and is converted here, whereas the global setStyle
		// overload above stores textGravity exactly as passed.
		brandedStyle.textGravity = Utils.byteToGravity((byte) textGravityByte);
		if (maxHeight == 0)
			maxHeight++;
		brandedStyle.maxHeight = maxHeight;
		brandedStyle.imagesPreloaded = imagesPreloaded;
		brandedStyle.imagesForLEDStates = imagesForLEDStates;

		if (imagesUrls == null) {
			brandedStyle.onImage = null;
			brandedStyle.offImage = null;
		} else {
			// imagesUrls holds the off image, optionally followed by a tab and the on image. With
			// preloaded images these are drawable names; otherwise they are URLs fetched
			// synchronously through loadWebImage.
			String[] images = imagesUrls.split("\t");

			String imageUrlOff = images[0];
			String imageUrlOn = null;
			if (images.length > 1)
				imageUrlOn = images[1];

			if (brandedStyle.imagesPreloaded) {
				brandedStyle.onImage = loadInternalImage(imageUrlOn);
				brandedStyle.offImage = loadInternalImage(imageUrlOff);
			} else {
				brandedStyle.onImage = loadWebImage(imageUrlOn);
				brandedStyle.offImage = loadWebImage(imageUrlOff);
			}
		}
	}

	public static void setStyle(byte fconfig[]) {

		if (Utils.unsignedByte(fconfig[0]) == 0x82) // EMPTY STYLE CODE
			globalStyle.setDefault();
		else if (Utils.unsignedByte(fconfig[0]) == 0x87) // EMPTY EXTRA STYLE CODE
			globalStyle.setDefaultExtra();

		// Normal layout: byte 1 is the radius, byte 2 the border width and byte 3 a signed text
		// size delta. Four 3-byte colours follow at offsets 4, 7, 10 and 13 (border, gradient top,
		// gradient bottom, text), and byte 16 is the inner margin.
		if (fconfig.length == 17 && fconfig[0] == STYLE_NORMAL_CODE) {
			// 17-byte configuration
			globalStyle.provided = true;

			globalStyle.radius = Utils.unsignedByte(fconfig[1]);
			globalStyle.border = Utils.unsignedByte(fconfig[2]);
			globalStyle.textSizeDelta = fconfig[3];
			globalStyle.colorBorderVal = Utils.bytesToColor(fconfig, 4);
			globalStyle.colorBackgroundTopVal = Utils.bytesToColor(fconfig, 7);
			globalStyle.colorBackgroundBottomVal = Utils.bytesToColor(fconfig, 10);
			globalStyle.colorTextVal = Utils.bytesToColor(fconfig, 13);
			globalStyle.innerMargin = Utils.unsignedByte(fconfig[16]);
		} else if (fconfig.length >= 6 && fconfig[0] == STYLE_IMAGES_CODE) {

			globalStyle.providedExtra = true;

			globalStyle.textGravity = Utils.byteToGravity(fconfig[1]);

			globalStyle.maxHeight = Utils.unsignedByte(fconfig[2]);

			if (globalStyle.maxHeight == 0)
				globalStyle.maxHeight++;

			globalStyle.imagesPreloaded = Utils.bitTest(fconfig[3], 0);

			String imagesUrls = Utils.bytesToString(Arrays.copyOfRange(fconfig, 5, fconfig.length));

			if (imagesUrls == null) {
				globalStyle.onImage = null;
				globalStyle.offImage = null;
			} else {
				String[] images = imagesUrls.split("\t");

				String imageUrlOff = images[0];
				String imageUrlOn = null;
				if (images.length > 1)
					imageUrlOn = images[1];

				if (globalStyle.imagesPreloaded) {
					globalStyle.onImage = loadInternalImage(imageUrlOn);
					globalStyle.offImage = loadInternalImage(imageUrlOff);
				} else {
					globalStyle.onImage = loadWebImage(imageUrlOn);
					globalStyle.offImage = loadWebImage(imageUrlOff);
				}
			}
		}
	}

	private static Bitmap loadWebImage(String url) {

		if (url == null)
			return null;

		// A cached bitmap is returned without touching the network; only successful downloads are
		// added to the cache.
		Bitmap cachedImage = ImagesCache.getInstance().getImageFromCaches(url);
		if (cachedImage != null)
			return cachedImage;

		String urls[] = { url };
		BackgroundImageTask aTask = (BackgroundImageTask) new BackgroundImageTask().execute(urls);

		try {
			// get() blocks the calling thread until the background download finishes. An
			// interruption or a failure inside the task returns null instead of throwing.
			Bitmap image = aTask.get();

			if (image != null)
				ImagesCache.getInstance().addImageToCaches(url, image);

			return image;
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}

	private static Bitmap loadInternalImage(String assetPath) {
		if (assetPath == null)
			return null;

		String assetName = assetPath;
		// Everything from the first dot onward is removed, so "btn_on.png" becomes "btn_on". That
		// name is then looked up as a drawable resource of the app package through the current
		// activity.
		if (assetPath.indexOf('.') >= 0)
			assetName = assetPath.substring(0, assetPath.indexOf('.'));

		Activity activity = UIController.getInstance().getActivity();
		int resID = activity.getResources().getIdentifier(assetName, "drawable", activity.getPackageName());
		return BitmapFactory.decodeResource(activity.getResources(), resID);
	}

	private static class BackgroundImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... param) {
			Bitmap image = null;

			// Anything other than exactly one URL yields null. The connect and read timeouts are
			// one second each, and any IOException also yields null.
			if (param.length == 1) {

				try {
					URL webUrl = new URL(param[0]);
					URLConnection ucon = webUrl.openConnection();

					ucon.setConnectTimeout(1000);
					ucon.setReadTimeout(1000);

					try (InputStream in = ucon.getInputStream()) {
						image = BitmapFactory.decodeStream(in);
					}
				} catch (IOException e) {
					return null;
				}
			}

			return image;
		}
	}

	public static void setStyle() {
		// module does not have style defined. Use defaults
		globalStyle.setDefaults();
	}

	public void setIndex(int index) {
		rowIndex = index;

	}

	public int getIndex() {
		return rowIndex;
	}

	public void setFVAL(int fval) {
		// Bit rowIndex of fval drives the text state and bit 8 + rowIndex drives the LED, so up to
		// eight buttons can share one value. For example, rowIndex 2 with fval 0x0404 sets both
		// state and LED to 1.
		if (Utils.bitTest(fval, rowIndex))
			setStateValue(1);
		else
			setStateValue(0);

		if (Utils.bitTest(fval, 8 + rowIndex))
			setLedValue(1);
		else
			setLedValue(0);

	}

	public void setFCONFIG(byte fconfig[]) {

		// The default {1, 0, 0} means two-state text, no stretch and both LED configs 0. Any other
		// config must have at least three bytes.
		if (fconfig.length == 1 || fconfig[0] == 0)
			// initialize to two-state default
			fconfig = new byte[] { 1, 0x00, 0x00 };

		// Bit 6 of byte 1 selects one-state text and bit 5 selects stretch. The low nibble of byte
		// 2 is the LED colour for value 0, and the high nibble is the colour for value 1.
		oneStateButton = Utils.bitTest(fconfig[1], 6);

		stretch = Utils.bitTest(fconfig[1], 5);

		setLedConfig(fconfig[2] & 0x0F, (fconfig[2] >> 4) & 0x0F);
	}

	public void setFEXTENDED(byte fext[]) {
		int index = rowIndex;
		// A one-state button reads entry rowIndex. A two-state button reads entries 2*rowIndex and
		// 2*rowIndex+1; for example, rowIndex 1 reads entries 2 and 3.
		if (oneStateButton) {
			String str = Utils.bytesToString(fext, index);
			setText(str);
		} else {
			index *= 2;

			String str0 = Utils.bytesToString(fext, index);
			String str1 = Utils.bytesToString(fext, index + 1);
			setTexts(str0, str1);

		}
	}

	public void setLedConfig(int config0, int config1) {
		switch (config0) {
		case 0:
			ledResId0 = R.drawable.led_hori_gray;
			break;
		case 1:
			ledResId0 = R.drawable.led_hori_red;
			break;
		case 2:
			ledResId0 = R.drawable.led_hori_green;
			break;
		case 3:
			ledResId0 = R.drawable.led_hori_orange;
			break;
		default:
			ledResId0 = R.drawable.led_hori_gray;
			break;
		}

		switch (config1) {
		case 0:
			ledResId1 = R.drawable.led_hori_gray;
			break;
		case 1:
			ledResId1 = R.drawable.led_hori_red;
			break;
		case 2:
			ledResId1 = R.drawable.led_hori_green;
			break;
		case 3:
			ledResId1 = R.drawable.led_hori_orange;
			break;
		default:
			ledResId1 = R.drawable.led_hori_gray;
			break;
		}

		// Setting ledValue to -1 makes the value != ledValue test in setLedValue pass, so the new
		// colour drawable is loaded even when the value itself is unchanged.
		int tempLedValue = ledValue;
		ledValue = -1;
		setLedValue(tempLedValue);
	}

	private void applyStyle(boolean pressed) {

		// Nothing is restyled until a normal style exists, so an unstyled button keeps the
		// platform look.
		if (!currStyle.provided)
			return; // style hasn't been provided yet

		int[] colors = null;

		if (currStyle.provided) {
			// Stretch removes only the horizontal padding; the top and bottom padding still use
			// the inner margin.
			int horizontalPadding = (stretch) ? 0 : currStyle.innerMargin;

			setPadding(horizontalPadding, currStyle.innerMargin, horizontalPadding, currStyle.innerMargin);

			colors = new int[2];

			colors[0] = currStyle.colorBackgroundTopVal;
			colors[1] = currStyle.colorBackgroundBottomVal;

			// While pressed, the text colour and both gradient colours are passed through
			// Utils.reverseColor; releasing the button restores the configured colours.
			if (pressed) {
				super.setTextColor(Utils.reverseColor(currStyle.colorTextVal));

				colors[0] = Utils.reverseColor(colors[0]);
				colors[1] = Utils.reverseColor(colors[1]);
			} else {
				super.setTextColor(currStyle.colorTextVal);
			}

		}

		// The gradient is skipped when an extra style with an off image is present, because
		// setStateValue and setLedValue then set image backgrounds from getDrawable.
		if (currStyle.provided && (!currStyle.providedExtra || currStyle.offImage == null)) {
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

			InsetDrawable idwrapper = new InsetDrawable(shape, 0, 0, 0, 0);

			// The corner radius and stroke are applied only when the border is non-zero, so a
			// borderless style gets square corners whatever its radius.
			if (currStyle.border != 0) {
				shape.setCornerRadius(currStyle.radius);
				shape.setStroke(currStyle.border, currStyle.colorBorderVal);
			}

			Utils.setBackgroundAndKeepPadding(this, idwrapper);
		}

	}

	private void init(Context context) {

		// Branded fields overwrite the global copy only when the row is large enough. For example,
		// a threshold of 3 with 2 buttons keeps the global look, and the normal and extra groups
		// are checked against their own thresholds.
		if (brandedStyle.providedExtra && buttonsInRow >= brandedStyle.minButtonsToApplyBrandedExtra)
			currStyle.copyStyleExtra(brandedStyle);

		if (brandedStyle.provided && buttonsInRow >= brandedStyle.minButtonsToApplyBranded) {
			currStyle.copyStyle(brandedStyle);
		}

		// The text size is 18 plus the style's signed delta; for example, a delta of -4 gives 14.
		setTextSize(Style.defaultTextSize + currStyle.textSizeDelta);
		setLongClickable(true);
		setText("Button"); // default text
		setLedValue(ledValue); // to prevent text shift

		applyStyle(false);

		super.setOnTouchListener(myOnTouchListener);

	}

	public void setLedValue(int value) {
		// In image-LED mode the LED value chooses the on or off background image, and any LED
		// compound drawable is removed.
		if (currStyle.providedExtra && currStyle.imagesForLEDStates) {
			if (ledImage != null) {
				ledImage = null;
				setCompoundDrawables(null, null, null, null);
			}

			BitmapDrawable image = getDrawable(value);

			if (image != null)
				Utils.setBackgroundAndKeepPadding(this, image);

		} else {
			// Equal resource ids for both values mean no LED is configured, so no drawable is
			// shown.
			if (ledResId0 == ledResId1) {
				// no leds configured
				if (ledImage != null) {
					ledImage = null;
					setCompoundDrawables(null, null, null, null);
				}
			} else if (value != ledValue || ledImage == null) {
				if (value == 0)
					ledImage = getContext().getResources().getDrawable(ledResId0);
				else
					ledImage = getContext().getResources().getDrawable(ledResId1);

				ledImage.setBounds(0, 0, ledImage.getIntrinsicWidth(), ledImage.getIntrinsicHeight());

				setCompoundDrawablePadding(currStyle.innerMargin);

				setCompoundDrawables(null, ledImage, null, null);
			}
		}
		ledValue = value;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		userOnTouchListener = l;
	}

	public void setTexts(String s0, String s1) {
		stateString0 = s0;
		stateString1 = s1;

		int temp = stateValue;
		stateValue = -1;

		if (currStyle.providedExtra)
			setGravity(currStyle.textGravity);

		setStateValue(temp);

	}

	public void setText(String s) {
		setTexts(s, null);
	}

	private BitmapDrawable getDrawable(int stateValue) {

		// Once built, each state's scaled image is reused, so later size changes do not rebuild
		// it.
		if (stateValue == 0 && offBackground != null)
			return offBackground;

		if (stateValue == 1 && onBackground != null)
			return onBackground;

		BitmapDrawable image = null;
		// A width of 0 means the button is not laid out yet. Null is then returned and nothing is
		// cached, so a later call tries again.
		if (getWidth() > 0 && currStyle.providedExtra && currStyle.offImage != null) {
			Paint paint = new Paint();
			paint.setTextSize(getTextSize());

			Paint.FontMetrics metrics = paint.getFontMetrics();
			float oneLine = metrics.descent - metrics.ascent;
			float maxHeight = currStyle.maxHeight * oneLine;

			Bitmap sourceImage = currStyle.offImage;
			if (stateValue == 1 && currStyle.onImage != null)
				sourceImage = currStyle.onImage;

			int sourceWidth = sourceImage.getWidth();
			int sourceHeight = sourceImage.getHeight();
			int dstHeight = 0;
			int dstWidth = 0;

			int tempMaxWidth = getWidth();
			if (mMaxWidth > 0)
				tempMaxWidth = mMaxWidth;

			// Worked example: width 300, max height 2 lines and a line height of 20 give a limit
			// of 40. A 100x50 source gives scaleX 3 and scaleY 0.8. Since 0.8*100 = 80 fits within
			// 300, the image is scaled by Y to 80x40 and drawn at offset 110 in a 300x40 bitmap.
			float scaleX = tempMaxWidth / (float) sourceWidth; // scale by width
			float scaleY = maxHeight / (float) sourceHeight; // scale by height

			if (scaleY * sourceWidth > tempMaxWidth) // scaleY will generate larger image than allowed
			{

				dstWidth = (int) (scaleX * sourceWidth); // scale by X
				dstHeight = (int) (scaleX * sourceHeight);
			} else {
				// With a width limit set, the canvas shrinks to the scaled image width, so the
				// offset becomes 0 and the button takes that width.
				if (mMaxWidth > 0)
					tempMaxWidth = (int) (scaleY * sourceWidth);

				dstWidth = (int) (scaleY * sourceWidth); // scale by Y
				dstHeight = (int) (scaleY * sourceHeight);
			}

			// size calculated
			Bitmap targetBitmap = Bitmap.createBitmap(tempMaxWidth, dstHeight, Bitmap.Config.ARGB_8888);

			int offset = (tempMaxWidth - dstWidth) / 2;

			Canvas canvas = new Canvas(targetBitmap);
			canvas.drawBitmap(Bitmap.createScaledBitmap(sourceImage, dstWidth, dstHeight, true), offset, 0, null);

			setHeight(dstHeight);
			setMinHeight(dstHeight);
			setMaxHeight(dstHeight);

			// The computed width replaces the requested limit and is applied to the view, and
			// maxWidthRequired() then reports true.
			if (mMaxWidth > 0) {
				setWidth(tempMaxWidth);
				super.setMinWidth(tempMaxWidth);
				super.setMaxWidth(tempMaxWidth);
				mMaxWidth = tempMaxWidth;

				mMaxWidthRequired = true;
			}

			mMaxHeight = dstHeight;
			image = new BitmapDrawable(getContext().getResources(), targetBitmap);
		}

		if (image != null) {
			if (stateValue == 0)
				offBackground = image;
			else
				onBackground = image;
		}

		return image;
	}

	public void setStateValue(int stateValue) {

		BitmapDrawable image = null;

		// State images are used only when the images are not reserved for LED states.
		if (currStyle.providedExtra && !currStyle.imagesForLEDStates)
			image = getDrawable(stateValue);

		if (image != null)
			Utils.setBackgroundAndKeepPadding(this, image);

		// Without a second string, state 1 shows and stores state 0, so a one-state button keeps
		// its label in both states.
		if (stateString1 == null && stateValue == 1)
			stateValue = 0;

		if (stateValue == 0)
			super.setText(stateString0);
		else
			super.setText(stateString1);

		this.stateValue = stateValue;
	}

	@Override
	public int getMaxHeight() {
		return mMaxHeight;
	}

	@Override
	public void setMaxWidth(int maxpixels) {

		// Only the first positive width is kept. Zero, negative values and later calls are
		// ignored, and getDrawable applies the stored limit.
		if (maxpixels > 0 && mMaxWidth == 0)
			mMaxWidth = maxpixels;
	}

	@Override
	public int getMaxWidth() {
		return mMaxWidth;
	}

	public boolean maxWidthRequired() {
		return mMaxWidthRequired;
	}

	public void remove() {
		ledImage = null;
		myOnTouchListener = null;
		userOnTouchListener = null;
	}

}
