package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.misc.Utils;

/** Row layout with colors, border rounding, etc, from the {@link StyleView} signal
 * 
 * All rows that aren't buttons will use this, like the text fields
 */

public class RowLayoutDeluxe extends LinearLayout
{
	/** label shown in the left column */
	private TextView leftColView = null;		// TextView is more memory efficient if it doesn't need to be editable 
	
	/** right column layout that holds {@link #userView} */
	private LinearLayout rightColView = null;
	
	
	/** view passed from the caller to add to {@link #rightColView} 
	 * @see #setRightView(View)
	 */
	private View userView = null;	
	
	/** display parameters of a row, set from the {@link StyleView} signal or reset to the defaults */
	public static class Style
	{
		/** radius of this row for its corners to be rounded */
		private int radius;
		
		/** thickness of the border around this row */
		private int border;
		
		/** how much width to allot to the left column before the right column */
		private int headerWidth;

		/** color of the border around this row */
		private int colorBorderVal;

		/** color at the top of this row's gradient */
		private int colorBackgroundTopVal;

		/** color at the bottom of this row's gradient */
		public int colorBackgroundBottomVal;

		/** color of LTEXT */
		private int colorTextLeftVal;
		
		/** color of RTEXT */
		int colorTextRightVal;
		
		/** whether to make the text of LTEXT bold */
		private boolean textSizeLeftBold;
		
		/** whether to make the text of RTEXT bold */
		private boolean textSizeRightBold;
		
		/** size of LTEXT */
		private int textSizeLeft;
		
		/**
		 * Text sizes arriving in style data are offsets added to this base, so an offset of 0
		 * gives 18 and an offset of -4 gives 14.
		 */
		private static final int defaultTextSize = 18;
		
		/** size of RTEXT */
		int textSizeRight;
		
		/** android hex-coded gravity integer for {@link #leftColView} */
		private int gravityLeft;
		
		/** android hex-coded gravity integer for {@link #rightColView} */
		private int gravityRight;
		
		/** amount of space at the bottom of this row outside its background */
		int paddingBelow;
		
		/** inner padding around the edge of this row */
		int paddingInner;
		
		/** amount of blank space between {@link #leftColView} and {@link #rightColView} */
		public int paddingColumn;
		
		/** color of RTEXT when a user has changed it but it hasn't been sent yet */
		private int colorTextEditedVal;

		/**
		 * A new Style starts from the defaults, which read the current foreground and background
		 * colors from UIController at construction time.
		 */
		public Style()
		{
			setDefaults();
		}
		
		/** re-applies default text style definitions only */
		public void setDefaultText()
		{
			textSizeLeftBold = true;
			textSizeRightBold = false;
			textSizeLeft = defaultTextSize;
			textSizeRight = defaultTextSize;
			colorTextLeftVal = UIController.getInstance().getFgColor();
			colorTextRightVal = UIController.getInstance().getFgColor();
			colorTextEditedVal = Color.RED;
		}
		
		/** re-applies default color definitions only */
		public void setDefaultColors ()
		{
			radius = 0;
			border = 0;
			colorBorderVal = UIController.getInstance().getBgColor();
			
			colorBackgroundTopVal = UIController.getInstance().getBgColor();
			colorBackgroundBottomVal = UIController.getInstance().getBgColor();
		}
		
		/** re-applies default spacing and position definitions only */
		public void setDefaultSpacing ()
		{
			headerWidth = 25;
			gravityLeft = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			gravityRight =  Gravity.CENTER_VERTICAL | Gravity.LEFT;
			paddingBelow = 16;
			paddingInner = 8;
			paddingColumn = 8;
		}
		
		/**
		 * Each group is reset on its own, so a reset of one group from style data leaves the other
		 * two groups as they were.
		 */
		private void setDefaults()
		{
			setDefaultText();
			setDefaultSpacing();
			setDefaultColors();
		}
		
		/** constructor that creates a Style object and copies everything from an existing Style object */
		public Style (Style copyMe)
		{
			radius = copyMe.radius;
			border = copyMe.border;
			headerWidth = copyMe.headerWidth;
			colorBorderVal = copyMe.colorBorderVal;
			colorBackgroundTopVal = copyMe.colorBackgroundTopVal;
			colorBackgroundBottomVal = copyMe.colorBackgroundBottomVal;
			colorTextLeftVal = copyMe.colorTextLeftVal;
			colorTextRightVal = copyMe.colorTextRightVal;
			textSizeLeftBold = copyMe.textSizeLeftBold;
			textSizeRightBold = copyMe.textSizeRightBold;
			textSizeLeft = copyMe.textSizeLeft;
			textSizeRight = copyMe.textSizeRight;
			gravityLeft = copyMe.gravityLeft;
			gravityRight = copyMe.gravityRight;
			paddingBelow = copyMe.paddingBelow;
			paddingInner = copyMe.paddingInner;
			paddingColumn = copyMe.paddingColumn;
			colorTextEditedVal = copyMe.colorTextEditedVal;
		}
		/** copies over only the style params that correspond to the background gradient */
		public void copyStyleRowColors (Style copyMe)
		{
			radius = copyMe.radius;
			border = copyMe.border;
			colorBorderVal = copyMe.colorBorderVal;
			colorBackgroundTopVal = copyMe.colorBackgroundTopVal;
			colorBackgroundBottomVal = copyMe.colorBackgroundBottomVal;
		}
	}
	
	/** The global default style. <b>BE CAREFUL</b>- every row created afterwards uses these parameters
	 * @see StyleView
	 * @see #setStyle(int, int, int, int, int, int, int)
	 */
	private static Style globalStyle = new Style();
	
	/** The <b>branded</b> style. Its row colors are applied to new rows when branded row colors are enabled
	 * @see StyleView
	 * @see #setBrandedStyle
	 */
	private static Style brandedStyle = new Style();
	
	
	/** The style for this specific row, copied from the global style when the row is created */
	protected Style currStyle = new Style(globalStyle);
	
	
	/**
	 * Constructor taking view attributes and the label for the left column
	 */
	public RowLayoutDeluxe (Context context, AttributeSet attrs, String text)
	{
		super(context, attrs);
		rightColView = new LinearLayout(context, attrs);
		
		// A null label leaves leftColView null, and init() then adds no left column.
		if (text != null)
		{
			leftColView = new TextView(context, attrs);
			leftColView.setText(text);
		}
		
		init();
	}
	
	/**
	 * Default constructor to be instantiated directly from java
	 */
	public RowLayoutDeluxe (Context context, String text)
	{
		super(context);
		rightColView = new LinearLayout(context);
		
		if (text != null)
		{
			leftColView = new TextView(context);
			leftColView.setText(text);
		}
		
		init();
	}
	
	/** Resets the global style to its default parameters 
	 * <b>BE CAREFUL</b> - every row created afterwards will use this style
	 */
	public static void setStyle ()
	{
		// This resets the text, spacing and color groups of the global style together.
		globalStyle.setDefaults();
	}
	

	/** returns the default blank space between the left and right columns */
	public static int getStylePaddingColumn ()
	{
		return globalStyle.paddingColumn;
	}
	
	/** Parses a byte into a tri-field GRAVITY enum. If you pass this function a byte 0x07, then bits 3,2,1,0 represent
	 * the horizontal position (0 = left, 1 = center, 2 = right), and bits 7,6,5,4 represent the vertical position (0 = top, 1 = center, 2 = bottom)
	 */
	private static int byteToGravity (byte gravity)
	{
		int horizontal, vertical;
		
		// low 4 bits
		horizontal = Utils.unsignedByte(gravity) & 0x00F;
		if (horizontal == 0)
			horizontal = Gravity.LEFT;
		else if (horizontal == 1)
			horizontal = Gravity.CENTER_HORIZONTAL;
		else
			horizontal = Gravity.RIGHT;
		
		// high 4 bits 
		vertical = (Utils.unsignedByte(gravity) >> 4) & 0x00F;
		if (vertical == 0)
			vertical = Gravity.TOP;
		else if (vertical == 1)
			vertical = Gravity.CENTER_VERTICAL;
		else
			vertical = Gravity.BOTTOM;
		
		return horizontal | vertical;
	}
	
	/** sets the global style parameters using the values in a FEXTENDED byte array */
	public static void setStyle (byte[] data)
	{
		// The reset codes are compared as unsigned values because 0x81 and above are negative as a
		// Java byte; the set codes below 0x80 can be compared to the raw byte directly.
		if (Utils.unsignedByte(data[0]) == 0x81)		// reset RowLayout text style definition
		{
			globalStyle.setDefaultText();
		}

		else if (Utils.unsignedByte(data[0]) == 0x83)	// reset RowLayout color and border style definition
		{
			globalStyle.setDefaultColors();
		}

		else if (Utils.unsignedByte(data[0]) == 0x84)	// reset RowLayout position and spacing style definitions
		{
			globalStyle.setDefaultSpacing();
		}
				
		else if (data[0] == 0x01)		// set RowLayout text style definition
		{
			// Bit 0 of data[1] sets bold for the left text and bit 1 sets bold for the right text.
			globalStyle.textSizeLeftBold = Utils.bitTest(data[1], 0);
			globalStyle.textSizeRightBold = Utils.bitTest(data[1], 1);
			// The size byte is signed, so 0xFE gives 18 - 2 = 16.
			globalStyle.textSizeLeft = data[2] + Style.defaultTextSize;
			globalStyle.colorTextLeftVal = Utils.bytesToColor(data, 3);
			globalStyle.textSizeRight = data[6] + Style.defaultTextSize;
			globalStyle.colorTextRightVal = Utils.bytesToColor(data, 7);
			globalStyle.colorTextEditedVal = Utils.bytesToColor(data, 10);
		}
		
		else if (data[0] == 0x03)	// set RowLayout color and border style definition
		{
			// For code 0x03 the colors are three bytes each, at offsets 3, 6 and 9, giving 12
			// bytes in all.
			globalStyle.border = Utils.unsignedByte(data[1]);
			globalStyle.radius = Utils.unsignedByte(data[2]);
			globalStyle.colorBorderVal = Utils.bytesToColor(data, 3);
			globalStyle.colorBackgroundTopVal = Utils.bytesToColor(data, 6);
			globalStyle.colorBackgroundBottomVal = Utils.bytesToColor(data, 9);
		}
		
		else if (data[0] == 0x04)	// set RowLayout position and spacing style definitions
		{
			globalStyle.headerWidth = Utils.unsignedByte(data[1]);
			globalStyle.paddingInner = Utils.unsignedByte(data[2]);
			globalStyle.paddingBelow = Utils.unsignedByte(data[3]);
			globalStyle.paddingColumn = Utils.unsignedByte(data[4]);
			globalStyle.gravityLeft = byteToGravity(data[5]);
			globalStyle.gravityRight = byteToGravity(data[6]);
		}
		else if (data[0] == 0x05) // set RowLayout color and border params, using an unsigned int for alphas
		{
			globalStyle.border = Utils.unsignedByte(data[1]);
			globalStyle.radius = Utils.unsignedByte(data[2]);
			globalStyle.colorBorderVal = Utils.bytesToARGBColor(data, 3);
			globalStyle.colorBackgroundTopVal = Utils.bytesToARGBColor(data, 7);
			globalStyle.colorBackgroundBottomVal = Utils.bytesToARGBColor(data, 11);
		}
	}
	
	/** sets the global style parameters for row color and border
	 * 
	 * <b> BE CAREFUL! ALL ROW COLORS AND BORDERS CREATED AFTERWARDS WILL CHANGE TO THESE VALUES </b>
	 * @see #setStyle(int, int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setStyle (int tRadius, int tBorder, int tColorBorderVal, int tColorBackgroundTopVal, int tColorBackgroundBottomVal, int tColorTextLeftVal, int tColorTextRightVal)
	{
		globalStyle.radius = tRadius;							
		globalStyle.border = tBorder;								
		globalStyle.colorBorderVal = tColorBorderVal;				
		globalStyle.colorBackgroundTopVal = tColorBackgroundTopVal;		
		globalStyle.colorBackgroundBottomVal = tColorBackgroundBottomVal;	
		globalStyle.colorTextLeftVal = tColorTextLeftVal;
		globalStyle.colorTextRightVal = tColorTextRightVal;
	}
	
	/** sets the global style parameters for text size and bold
	 * 
	 * <b> BE CAREFUL! EVERYONE's TEXT WILL CHANGE </b>
	 * @see #setStyle(int, int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setStyle (int tTextSizeLeft, boolean tTextSizeLeftBold, int tTextSizeRight, boolean tTextSizeRightBold)
	{
		globalStyle.textSizeLeft = Style.defaultTextSize + tTextSizeLeft;
		globalStyle.textSizeLeftBold = tTextSizeLeftBold;							
		globalStyle.textSizeRight = Style.defaultTextSize + tTextSizeRight;			
		globalStyle.textSizeRightBold = tTextSizeRightBold;	
	}
	
	/** sets the global style parameters for row position and spacing
	 * 
	 * <b> BE CAREFUL! EVERYONE's CONDITIONS SCREEN WILL CHANGE </b>
	 * @see #setStyle(int, int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setStyle (int tHeaderWidth, int tGravityLeft, int tGravityRight, int tPaddingInner, int tPaddingBelow, int tPaddingColumn)
	{
		globalStyle.headerWidth = tHeaderWidth;		
		globalStyle.gravityLeft = tGravityLeft;		
		globalStyle.gravityRight = tGravityRight;		
		globalStyle.paddingInner = tPaddingInner;		
		globalStyle.paddingBelow = tPaddingBelow;		
		globalStyle.paddingColumn = tPaddingColumn;
	}
	
	/** sets the <b>branded</b> style for row color and border. Does not affect the global Style.
	 * These colors are applied to new rows when branded row colors are enabled
	 * 
	 * @see #init()
	 * @see #setBrandedStyle(int, int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setBrandedStyle (int tRadius, int tBorder, int tColorBorderVal, int tColorBackgroundTopVal, int tColorBackgroundBottomVal)
	{
		brandedStyle.radius = tRadius;							
		brandedStyle.border = tBorder;							
		brandedStyle.colorBorderVal = tColorBorderVal;				
		brandedStyle.colorBackgroundTopVal = tColorBackgroundTopVal;		
		brandedStyle.colorBackgroundBottomVal = tColorBackgroundBottomVal;	
	}

	/** sets the branded style for LTEXT and RTEXT color, size and bold. Does not affect the global Style
	 * 
	 * @see #init()
	 * @see #setBrandedStyle(int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setBrandedStyle (int tTextSizeLeft, boolean tTextSizeLeftBold, int tTextSizeRight, boolean tTextSizeRightBold, int tTextColorLeftVal, int tTextColorRightVal, int tTextColorEditedVal)
	{
		brandedStyle.textSizeLeft = Style.defaultTextSize + tTextSizeLeft;
		brandedStyle.textSizeLeftBold = tTextSizeLeftBold;							
		brandedStyle.textSizeRight = Style.defaultTextSize + tTextSizeRight;			
		brandedStyle.textSizeRightBold = tTextSizeRightBold;
		brandedStyle.colorTextLeftVal = tTextColorLeftVal;
		brandedStyle.colorTextRightVal = tTextColorRightVal;
		brandedStyle.colorTextEditedVal = tTextColorEditedVal;
	}
	
	/** sets the <b>branded</b> style for LTEXT position and padding. Does not affect the global Style.
	 * 
	 * @see #init()
	 * @see #setBrandedStyle(int, int, int, int, int)
	 * @see #getStyle()
	 */
	public static void setBrandedStyle (int tHeaderWidth, int tGravityLeft, int tGravityRight, int tPaddingInner, int tPaddingBelow, int tPaddingColumn)
	{
		brandedStyle.headerWidth = tHeaderWidth;		
		brandedStyle.gravityLeft = tGravityLeft;		
		brandedStyle.gravityRight = tGravityRight;		
		brandedStyle.paddingInner = tPaddingInner;		
		brandedStyle.paddingBelow = tPaddingBelow;		
		brandedStyle.paddingColumn = tPaddingColumn;
	}
	
	/** creates the LinearLayout with its LTEXT column */
	private void init()
	{		
		// With branded row colors enabled, only the background and border fields come from the
		// branded style; text and spacing stay global.
		if (ApplicationController.useBrandedRowColors)
			currStyle.copyStyleRowColors(brandedStyle);
		
		// top level linear layout
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(layoutParams);
		setBaselineAligned(false);
		
		// create the left view that shows the name of the condition
		if (leftColView != null)
		{
			// A headerWidth from 0 to 99 is a percentage weight out of 100 shared with the right
			// column; any other value lets the label size itself to its content.
			if (currStyle.headerWidth < 100 && currStyle.headerWidth >= 0)
				layoutParams = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT,
						currStyle.headerWidth);
			else
				layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			
			// The column gap is a right margin on the label, so it is not applied when there is no
			// label.
			layoutParams.rightMargin = currStyle.paddingColumn;
			leftColView.setLayoutParams(layoutParams);
			leftColView.setGravity(currStyle.gravityLeft);
			leftColView.setTextSize(currStyle.textSizeLeft);
			leftColView.setTextColor(currStyle.colorTextLeftVal);
			if (currStyle.textSizeLeftBold)
				leftColView.setTypeface(null, Typeface.BOLD);
			addView(leftColView);
		}
		
		// create the right column layout (edittext, slider, etc
		if (currStyle.headerWidth < 100 && currStyle.headerWidth >= 0)
			layoutParams = new LinearLayout.LayoutParams (
					0,
					ViewGroup.LayoutParams.MATCH_PARENT,
					100 - currStyle.headerWidth);
		else
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		rightColView.setGravity(currStyle.gravityRight);
		rightColView.setBaselineAligned(false);
		rightColView.setLayoutParams(layoutParams);
		addView(rightColView);
		
		// The inner padding is set before the background because it is applied through a call
		// meant to keep the padding.
		setPadding(currStyle.paddingInner, currStyle.paddingInner, currStyle.paddingInner, currStyle.paddingInner);
		
		// draw border and background using values passed in style view
		int[] colors = { currStyle.colorBackgroundTopVal, currStyle.colorBackgroundBottomVal };
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// The bottom inset leaves paddingBelow pixels under the drawn background, which separates
		// stacked rows.
		InsetDrawable inset = new InsetDrawable(gradient, 0, 0, 0, currStyle.paddingBelow);
		
		// The corner radius is applied only when there is a border, so a row without a border
		// always has square corners.
		if (currStyle.border != 0)
		{
			gradient.setCornerRadius(currStyle.radius);
			gradient.setStroke(currStyle.border, currStyle.colorBorderVal);
		}
		Utils.setBackgroundAndKeepPadding(this, inset);
	}
	
	/** View to be placed to the right of LTEXT, e.g. - user's desired input view like an EditText */
	public void setRightView (View view)
	{
		// Replacing the right view removes the previous one first, so the right column holds at
		// most one user view.
		if (userView != null)
			rightColView.removeView(userView);
		userView = view;
		if (userView != null)
		{
			rightColView.addView(userView);
			RowLayoutDeluxe.applyRightTextStyle(userView, currStyle);
		}
	}
	
	public View getRightView()
	{
		return userView;
	}
	
	/**
	 * After this call leftColView and rightColView are null, so setRightView must not be called
	 * again.
	 */
	public void remove ()
	{
		if (rightColView != null)
			rightColView.removeAllViews();
		userView = null;
		leftColView = null;
		rightColView = null;
		removeAllViews();
	}

	public static Style getStyle ()
	{
		// This returns a copy, so changing it does not affect the global style.
		return new Style(globalStyle);
	}
	
	/** updates the style of a view like a {@link ButtonDeluxe} or an EditText, to match how it's styled when this signal row is created */
	public static void applyRightTextStyle (View userView, Style ts)
	{
		// Apply TEXT style from 0x01 if view is a TextView or subclass
		if (userView instanceof TextView)
		{
			TextView tv = (TextView)userView;
			tv.setTextSize(ts.textSizeRight);
			if (ts.textSizeRightBold)
				tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(ts.colorTextRightVal);
		}
	}
	
	/** same as applyRightTextStyle, but also changes the text color to the edited text color (red by default)
	 */
	public static void applyModifiedTextStyle (View userView, Style ts)
	{
		// The right text style is applied first so that only the color changes from the normal
		// right text look.
		applyRightTextStyle(userView, ts);
		// Apply the edited text color if view is a TextView
		if (userView instanceof TextView)
		{
			((TextView) userView).setTextColor(ts.colorTextEditedVal);
		}
	}
	
	/** removes this row's left column label */
	public void removeLeftColumn()
	{
		if (leftColView != null)
		{
			removeView(leftColView);
			leftColView = null;
		}
	}
	
}
