/*
 * Keeps one shared controller that turns numbered field descriptions into views inside the
 * registered activity's layout with id in, and stores every one in signalArray so that later value
 * and extended-data updates reach a view by its position in that list. setActivity has to come
 * first: with no activity registered, building, dialogs and title changes return without effect.
 * createSignal appends to the list, while updateFVal and updateExtended index into it. Colours,
 * the screen key and the hidden-field pairs are shared state read while building. The action bar
 * title and subtitle are derived from the Bluetooth service state and the last stored title.
 */
package com.teldafen.teldafen_sp8100.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.ApplicationController;
import com.teldafen.teldafen_sp8100.R;
import com.teldafen.teldafen_sp8100.bluetooth.BluetoothServiceMerged;
import com.teldafen.teldafen_sp8100.signal.AnalogSignal;
import com.teldafen.teldafen_sp8100.signal.ButtonSignalView;
import com.teldafen.teldafen_sp8100.signal.ColorPickerView;
import com.teldafen.teldafen_sp8100.signal.DigitalSignalView;
import com.teldafen.teldafen_sp8100.signal.InvalidSignalView;
import com.teldafen.teldafen_sp8100.signal.JoystickSignalView;
import com.teldafen.teldafen_sp8100.signal.SignalViewInterface;
import com.teldafen.teldafen_sp8100.signal.SpacerSignalView;
import com.teldafen.teldafen_sp8100.signal.StringSignalView;
import com.teldafen.teldafen_sp8100.signal.StyleView;
import com.teldafen.teldafen_sp8100.signal.graphing.GraphSeries;
import com.teldafen.teldafen_sp8100.signal.graphing.GraphViewBase;
import com.teldafen.teldafen_sp8100.signal.image.ImageDeluxeView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * getInstance hands out the one instance. It holds the current activity, so the views it builds
 * belong to that activity until removeActivity clears it.
 */
public class UIController {

    private static final String TAG = "UIController";
    private static final boolean D = false;

    private Activity mActivity;

    /**
     * Graph that following FIELD_TYPE_GRAPH_SERIES fields are attached to; createSignal sets it
     * when a graph is built and clears it at the end of most other field types.
     */
    private GraphViewBase lastGraph;

    /**
     * Static, so it is shared across uses; nothing in this class resets it.
     */
    public static int fieldsAdded = 0;
    /**
     * A view's position in this list is the index that updateFVal and updateExtended use to reach
     * it.
     */
    public ArrayList<SignalViewInterface> signalArray;
    public static boolean initString = true;

    private int fgColor = 0;
    private int bgColor = 0;
    private int appColor = 0;

    private int screenKey = 0;
    /**
     * Flat list of (screen key, field index) pairs; with the default empty array no field is
     * hidden.
     */
    private int[] hiddenFields = new int[0];

    /**
     * Created on the first getInstance call.
     */
    private static UIController singleton;

    private UIController() {
    }

    public static UIController getInstance() {

        if (singleton == null) {
            singleton = new UIController();
        }

        return singleton;
    }

    /**
     * Shows the whole stack trace as the dialog text through showMessage, so nothing appears while
     * no activity is registered.
     */
    public void ShowException(Exception e) {
        String title = "Exception";
        String msg = Log.getStackTraceString(e);

        showMessage(title, msg, null);

    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Clears the reference only when the given activity is the registered one, so an older
     * activity going away after a newer one registered leaves the newer one in place.
     */
    public void removeActivity(final Activity activity) {
        if (activity == mActivity) {
            mActivity = null;
        }
    }

    /**
     * Builds one view for a field and appends it to signalArray, returning without effect when
     * there is no activity or no layout with id in. A titleData of length 0 or 1 gives a null
     * title. Each view is given signalArray.size() as its index, which is the position it is about
     * to take.
     */
    public void createSignal(int index, byte signalType, byte[] viewData, byte[] titleData) {


        boolean graphCreation = true;

        String title = "";

        if (titleData != null && titleData.length > 1) {
            title = Utils.bytesToString(titleData);
        } else {
            title = null;
        }

        LinearLayout layout = null;

        View v = getmView();
        if (v != null) {
            layout = (LinearLayout) v.findViewById(R.id.in);
        }

        if (layout == null) {
            return;
        }

        // Reapplies the current app colour on every call; it stays 0 until setAppColor or
        // setAppBackground changes it.
        layout.setBackgroundColor(getAppColor());

        // Index 0 is taken by a string view with no title or data, so the first real field gets
        // index 1.
        if (signalArray == null) {
            signalArray = new ArrayList<SignalViewInterface>();
            StringSignalView string = new StringSignalView(mActivity, null, null, null);
            signalArray.add(string);
        }

        // lets figure out if we need to hide this field
        boolean shouldHide = shouldHideField(index);

        // Counted before the type switch, so unknown signal types also increase fieldsAdded.
        fieldsAdded++;

        // Hidden views are still appended to signalArray, so indices are the same whether or not a
        // field is shown.
        switch (signalType) {
            case ApplicationController.FIELD_TYPE_STRING:
                // String Pointers Signal
                StringSignalView string = new StringSignalView(mActivity, null, title, viewData);
                string.setViewIndex(signalArray.size());
                if (!shouldHide) {
                    layout.addView(string);
                }
                signalArray.add(string);
                graphCreation = false;
                break;
            case ApplicationController.FIELD_TYPE_ANALOG:
                // Analog Signal
                AnalogSignal view = new AnalogSignal(mActivity, null, title, viewData, signalArray.size());
                if (!shouldHide) {
                    layout.addView(view);
                }
                signalArray.add(view);
                view.getNeedsFext();
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_BUTTON:
                // Button Signal
                ButtonSignalView button = new ButtonSignalView(mActivity, null, title,
                        viewData);
                button.setViewIndex(signalArray.size());
                if (!shouldHide) {
                    layout.addView(button);
                }
                signalArray.add(button);
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_DIGITAL:
                // Digital Signal
                DigitalSignalView dView = new DigitalSignalView(mActivity, null, title,
                        viewData);
                dView.setViewIndex(signalArray.size());
                if (!shouldHide) {
                    layout.addView(dView);
                }
                signalArray.add(dView);
                graphCreation = false;
                break;
            case ApplicationController.FIELD_TYPE_SPACER:
                // Spacer Signal
                SpacerSignalView spacer = new SpacerSignalView(mActivity, null, viewData, signalArray.size());
                if (!shouldHide) {
                    layout.addView(spacer);
                }
                signalArray.add(spacer);
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_IMAGE:
                // Image Signal
                ImageDeluxeView iView = new ImageDeluxeView(mActivity, null, viewData);
                iView.setViewIndex(signalArray.size());
                // An image the view itself declines is stored but never placed in the layout.
                if (iView.shouldBeAddedToEZView() && !shouldHide) {
                    layout.addView(iView);
                }
                signalArray.add(iView);
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_STYLE:
                // Style
                int viewIndex = signalArray.size();

                StyleView styleView = new StyleView(mActivity);
                styleView.setViewIndex(viewIndex);
                if (!shouldHide) {
                    layout.addView(styleView);
                }
                signalArray.add(styleView);
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_GRAPH:
                // graph view
                GraphViewBase graph = GraphViewBase.graphViewFactory(mActivity, null, title, viewData);

                // When the factory returns null, graphCreation turns false and lastGraph is
                // cleared after the switch.
                if (graph != null) {
                    if (!shouldHide) {
                        layout.addView(graph);
                    }
                    lastGraph = graph;
                } else {
                    graphCreation = false;
                }
                // A graph the factory can't make keeps its slot as a placeholder, so later indices
                // stay aligned.
                signalArray.add(graph != null ? graph : new InvalidSignalView(mActivity, null));

                break;
            case ApplicationController.FIELD_TYPE_GRAPH_SERIES:
                // graphSeries

                GraphSeries series = new GraphSeries(viewData);

                // A series with no graph before it is still stored in its slot but drawn nowhere.
                if (lastGraph != null) {
                    lastGraph.addSeries(series);
                }

                signalArray.add(series);

                break;
            case ApplicationController.FIELD_TYPE_COLOR_PICKER:
                // Color Picker Signal
                ColorPickerView colorPicker = new ColorPickerView(mActivity, null, title, viewData);
                colorPicker.setViewIndex(signalArray.size());

                if (!shouldHide) {
                    layout.addView(colorPicker);
                }
                // The colour picker takes two consecutive slots. For example, a picker built at
                // size 5 gets index 5 and fills slots 5 and 6, so the next field gets index 7.
                signalArray.add(colorPicker);
                signalArray.add(colorPicker);
                graphCreation = false;
                break;

            case ApplicationController.FIELD_TYPE_JOYSTICK:
                // joystick view
                JoystickSignalView joystick = new JoystickSignalView(mActivity, null, title, viewData);
                joystick.setViewIndex(signalArray.size());
                if (!shouldHide) {
                    layout.addView(joystick);
                }
                signalArray.add(joystick);
                graphCreation = false;
                break;

            default:
                // Unsupported types keep their slot but show nothing.
                signalArray.add(new InvalidSignalView(mActivity, null));
                graphCreation = false;
                break;

        }

        // Only a built graph or a series leaves lastGraph set. So graph, series, series attaches
        // both series to the graph, while a button between them stops the second series from
        // attaching.
        if (!graphCreation) {
            lastGraph = null;
        }

    }

    /**
     * A null list, a negative index or one past the end is ignored. The slot's index is set again
     * before the value, which also gives an index to graphs and series, which createSignal never
     * sets one on.
     */
    public void updateFVal(int index, int fval) {

        if (signalArray != null && signalArray.size() > index && index >= 0) {
            signalArray.get(index).setViewIndex(index);
            signalArray.get(index).setFVAL(fval);
        }

    }

    public int getFgColor() {
        return fgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getAppColor() {
        return appColor;
    }

    /**
     * setBackgroundResource(0) first removes any image background that setAppBackground set, so
     * the plain colour replaces it on the scroll view.
     */
    public void setAppColor(int appColor) {
        this.appColor = appColor;

        LinearLayout in = null;
        ScrollView bg = null;

        View v = getmView();
        if (v != null) {
            in = (LinearLayout) v.findViewById(R.id.in);
            bg = (ScrollView) v.findViewById(R.id.main_layout_scrollview_parent);
        }
        if (in != null) {
            in.setBackgroundColor(appColor);
        }
        if (bg != null) {
            bg.setBackgroundResource(0);
            bg.setBackgroundColor(appColor);
        }
    }

    public int getScreenKey() {
        return screenKey;
    }

    public void setScreenKey(int screenKey) {
        this.screenKey = screenKey;
    }

    public int[] getHiddenFields() {
        return hiddenFields;
    }

    public void setHiddenFields(int[] hiddenFields) {
        this.hiddenFields = hiddenFields;
    }

    /**
     * Reads the array two entries at a time. Example: with hiddenFields {3, 7, 4, 2} and screenKey
     * 3, index 7 is hidden and index 2 is not, since 2 belongs to screen 4. The array must hold
     * whole pairs: with an odd length, a last entry equal to screenKey makes fields[x + 1] index
     * past the end.
     */
    public boolean shouldHideField(final int index) {
        // hidden fields are stored as (screen key, field index) pairs
        final int[] fields = getHiddenFields();

        for (int x = 0; x < fields.length; x += 2) {
            if (fields[x] == screenKey) {
                if (fields[x + 1] == index) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Puts an image behind the layout. A local name is resolved as a drawable resource, and a
     * remote URL is read from ImagesCache or downloaded. It returns early, leaving appColor
     * unchanged, when there is no view, either layout is missing, or the URL is null.
     */
    public void setAppBackground(final String imageURL, boolean isLocal) {
        final LinearLayout in;
        final ScrollView bg;

        View v = getmView();
        if (v != null) {
            in = (LinearLayout) v.findViewById(R.id.in);
            bg = (ScrollView) v.findViewById(R.id.main_layout_scrollview_parent);
        } else {
            return;
        }
        if (in == null || bg == null) {
            return;
        }

        if (imageURL == null) {
            return;
        }

        // white without alpha, so the background image shows through
        appColor = 0xFFFFFF;

        // Everything from the first dot on is dropped, so "logo.png" resolves the drawable named
        // "logo". An unknown name gives identifier 0, which clears the background.
        if (isLocal) {
            String img_name = "";

            if (imageURL.indexOf('.') >= 0) {
                img_name = imageURL.substring(0, imageURL.indexOf('.'));
            } else {
                img_name = imageURL;
            }
            bg.setBackgroundResource(mActivity.getResources().getIdentifier(img_name,
                    "drawable", mActivity.getPackageName()));

        } else {
            Bitmap bmap = null;
            BitmapDrawable nwDrawable;

            bmap = ImagesCache.getInstance().getImageFromCaches(imageURL);

            // Only successful downloads are added to the cache, so a failed URL is fetched again
            // on the next call.
            if (bmap != null) {
                nwDrawable = new BitmapDrawable(mActivity.getResources(), bmap);
            } else {

                // get() blocks the calling thread until the download finishes. When called on the
                // UI thread, the screen stalls for the whole fetch. The connect step and each read
                // are limited to 1000 ms.
                BackgroundImageTask task = (BackgroundImageTask) new BackgroundImageTask().execute(imageURL);
                try {

                    bmap = task.get();
                    if (bmap == null) {
                        nwDrawable = null;
                    } else {
                        nwDrawable = new BitmapDrawable(mActivity.getResources(), bmap);
                        ImagesCache.getInstance().addImageToCaches(
                                imageURL, bmap);

                    }

                } catch (InterruptedException | ExecutionException e) {
                    nwDrawable = null;
                }
            }

            // A failed download leaves the previous background in place, although appColor has
            // already been changed above.
            if (nwDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bg.setBackground(nwDrawable);
                } else {
                    bg.setBackgroundDrawable(nwDrawable);
                }
            }

        }
    }

    /**
     * Downloads and decodes one image. It returns null when not given exactly one URL, on a
     * malformed URL, an I/O error or a timeout, or when the data is not an image BitmapFactory can
     * decode.
     */
    private class BackgroundImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            String imageURL;

            if (params.length == 1) {
                imageURL = params[0];
            } else {
                return null;
            }
            try {
                URL url = new URL(imageURL);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                // try-with-resources closes the stream even when decoding fails.
                try (InputStream in = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            } catch (IOException ignore) {
            }
            return bmp;
        }

    }

    /**
     * Sets the action bar subtitle from the connection state, then reapplies the stored title.
     * Connected shows the device name through the title_connected_to format. A state not listed
     * leaves the subtitle unchanged. mConnectionService must be non-null here, since its state is
     * read without a check.
     */
    public final void refreshStatus() {
        final int state = ApplicationController.mConnectionService.getState();
        switch (state) {
            case BluetoothServiceMerged.STATE_CONNECTED:
                // connected
                final Activity activity = getActivity();
                String str = null;
                final Resources resources;

                if (activity != null)
                    resources = activity.getResources();
                else
                    resources = null;

                if (resources != null)
                    str = resources.getString(R.string.title_connected_to,
                            ApplicationController.mConnectedDeviceName);

                if (str != null)
                    setStatus(str);
                break;
            case BluetoothServiceMerged.STATE_CONNECTING:
                // connecting
                setStatus(R.string.title_connecting);
                break;
            case BluetoothServiceMerged.STATE_LISTEN:
            case BluetoothServiceMerged.STATE_NONE:
                setStatus(R.string.title_not_connected);
                break;
        }
        setAppTitle(lastAppTitle);
    }

    /**
     * Resolves the string resource against the registered activity, and does nothing if there is
     * none.
     */
    private final void setStatus(int resId) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        final Resources resources = activity.getResources();
        if (resources == null)
            return;
        setStatus(resources.getString(resId));
    }

    /**
     * The registered activity must be an AppCompatActivity: any other type makes this cast throw,
     * while a null activity passes the cast and returns.
     */
    private final void setStatus(CharSequence subTitle) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setSubtitle(subTitle);
    }

    /**
     * Static, so it outlives the registered activity and is what refreshStatus reapplies; null
     * means the default title.
     */
    private static CharSequence lastAppTitle = null;

    /**
     * A null title falls back to the app_name string, or to a fixed name if there are no
     * resources. The branded setting overrides any title while an activity is registered.
     * The result is stored so refreshStatus can apply it again.
     */
    public final void setAppTitle(CharSequence title) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (title == null) {
            Resources resources = null;
            if (activity != null)
                resources = activity.getResources();
            if (resources != null)
                title = resources.getString(R.string.app_name);
            if (title == null)
                title = "EZ App Lynx";
        }
        if (ApplicationController.useBrandedRunScreenTitle && activity != null)
            title = activity.getResources().getString(R.string.branded_runScreenTitle);
        lastAppTitle = title;

        if (activity != null) {
            final ActionBar actionBar = activity
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);

                // Each call builds a new ImageView and replaces the custom view, so repeated
                // refreshStatus calls never stack logos. The logo name is the branded URL string
                // with its extension dropped, as for local backgrounds, and it is read through
                // mActivity, the same activity getActivity returned.
                if (ApplicationController.useBrandedRunScreenActionBarLogo) {
                    actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
                    ImageView imageView = new ImageView(actionBar.getThemedContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String imgUrl = mActivity.getResources().getString(R.string.branded_runScreenActionBarLogoUrl);
                    int logo_resource = -1;
                    String img_name = "";

                    if (imgUrl.indexOf('.') >= 0) {
                        img_name = imgUrl.substring(0, imgUrl.indexOf('.'));
                    } else {
                        img_name = imgUrl;
                    }
                    logo_resource = mActivity.getResources().getIdentifier(img_name,
                            "drawable", mActivity.getPackageName());
                    imageView.setImageResource(logo_resource);
                    android.app.ActionBar.LayoutParams layoutParams = new android.app.ActionBar.LayoutParams(
                            android.app.ActionBar.LayoutParams.WRAP_CONTENT
                            , android.app.ActionBar.LayoutParams.MATCH_PARENT
                            , Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    layoutParams.rightMargin = 0;
                    imageView.setLayoutParams(layoutParams);
                    actionBar.setCustomView(imageView);
                }
            }
        }
    }

    /**
     * Index 0 also carries the app title: the bytes become ApplicationController.appTitle and the
     * action bar title before slot 0, the placeholder string view, gets them. signalArray must
     * already exist and the index must not be negative, since neither is checked before get.
     */
    public final void updateExtended(int index, byte[] in) {

        if (index == 0x00) {
            ApplicationController.appTitle = Utils.bytesToString(in);
            setAppTitle(ApplicationController.appTitle);
        }
        if (signalArray.size() > 0 && index < signalArray.size()) {
            signalArray.get(index).setFEXTENDED(in);
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. mActivity is checked again
     * inside because the activity may be removed before the runnable runs. With no activity the
     * message is dropped, and a null ok listener makes the button only close the dialog.
     */
    public void showMessage(final String title, final String message, final DialogInterface.OnClickListener ok) {

        if (mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mActivity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_DARK);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setNeutralButton(mActivity.getString(R.string.neutralButton), ok);
                        final AlertDialog dlg = builder.create();

                        dlg.show();
                    }
                }
            });
        }
    }

    /**
     * Returns the activity's content root, or null when no activity is registered; every lookup by
     * view id in this class goes through it.
     */
    public View getmView() {
        View v = null;

        if (mActivity != null) {
            v = mActivity.findViewById(android.R.id.content);
        }

        return v;
    }

    public Activity getActivity() {
        return mActivity;
    }

}
