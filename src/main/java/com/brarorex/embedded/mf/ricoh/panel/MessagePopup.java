/*
 * Shows a centred, dimmed overlay window with a title, a two-column table described in JSON and a
 * dismiss button, either directly or from templates registered by key. All view work is posted to
 * the main-thread handler, and at most one popup is tracked through a weak reference that show
 * replaces and cleanupInternal clears. Each successful show schedules hideRunnable to remove the
 * popup after POPUP_DURATION milliseconds, and clear cancels that timer before hiding.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.common.WindowManagerCoordinator;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePopup {
    private static final Logger logger = LoggerFactory.getLogger(MessagePopup.class);
    /**
     * Bound to the main looper, so window and view calls run on the UI thread whatever thread
     * calls show or hide; it also carries the auto-hide timer.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();

    /**
     * Weak, so the tracked view can be collected; isVisible treats a cleared reference the same as
     * no popup.
     */
    private static WeakReference<View> popupViewRef;
    private static final long POPUP_DURATION = 10_000;
    /**
     * Concurrent because setTemplates and showByKey may run on different threads; a later template
     * with the same key replaces the earlier one.
     */
    private static final Map<String, PopupConfig> templateRegistry = new ConcurrentHashMap<>();

    private static Typeface barlowBold;
    private static Typeface barlowRegular;

    public static final String KEY_DEVICE_BUSY = "device_busy";

    /**
     * Gson fills these fields by name; table must be a JSON string whose text populateTable later
     * parses as the row array.
     */
    public static class PopupConfig {
        public String key;
        public String title;
        public String table;
    }

    public static void setTemplates(String json) {
        logger.debug("Registering popup templates: {}", json);
        try {
            Type listType = new TypeToken<List<PopupConfig>>(){}.getType();
            // Templates are only ever added, so entries from earlier calls remain. A null json
            // makes fromJson return null and the loop throw, and malformed json throws, so either
            // way the catch logs it and the registry keeps what it had.
            List<PopupConfig> configs = gson.fromJson(json, listType);
            for (PopupConfig config : configs) {
                if (config.key != null) {
                    templateRegistry.put(config.key, config);
                }
            }
            logger.debug("Successfully registered {} templates.", templateRegistry.size());
        } catch (Exception e) {
            logger.error("Failed to parse popup templates", e);
        }
    }

    public static void showByKey(String key) {
        PopupConfig config = templateRegistry.get(key);
        if (config != null) {
            show(config.title, config.table);
        } else {
            logger.warn("No popup template found for key: {}", key);
        }
    }

    /**
     * Each face loads once and is then reused. If an asset fails, the catch fills whichever field
     * is still null with the platform default, so both are non-null afterwards and later calls
     * never retry the assets.
     */
    public static void ensureFonts(Context context) {
        try {
            if (barlowBold == null) {
                barlowBold = Typeface.createFromAsset(context.getAssets(), "font/barlow_bold.ttf");
            }
            if (barlowRegular == null) {
                barlowRegular = Typeface.createFromAsset(context.getAssets(), "font/barlow_regular.ttf");
            }
        } catch (Exception e) {
            logger.warn("Could not load custom fonts from assets, falling back to default: {}", e.getMessage());
            if (barlowBold == null) barlowBold = Typeface.DEFAULT_BOLD;
            if (barlowRegular == null) barlowRegular = Typeface.DEFAULT;
        }
    }

    public static void show(String title, String tableJson) {
        // Everything is deferred to the main thread, so show returns before the popup exists and
        // no exception inside can reach the caller.
        handler.post(() -> {
            try {
                if (MFApplication.getController() == null) {
                    logger.warn("Suppressing MessagePopup: Controller is null.");
                    return;
                }

                // A refused request is dropped, not queued for later.
                if (!WindowManagerCoordinator.canShowMessagePopup()) {
                    logger.debug("Suppressing MessagePopup because Main UI is visible.");
                    return;
                }

                Context context = MFApplication.getController().getContext();
                if (context == null) return;

                ensureFonts(context);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Removes any popup still showing, so a new show replaces the old one instead of
                // stacking a second window.
                cleanupInternal(wm);
                
                LayoutInflater inflater = LayoutInflater.from(context);
                View rootView = inflater.inflate(R.layout.popup, null);
                
                if (rootView == null) {
                    logger.error("Failed to inflate popup layout");
                    return;
                }

                TextView titleView = rootView.findViewById(R.id.popupTitle);
                if (titleView != null) {
                    titleView.setText(title);
                    titleView.setTypeface(barlowBold);
                }

                TableLayout tableLayout = rootView.findViewById(R.id.tableLayout);
                if (tableLayout != null && tableJson != null) {
                    populateTable(context, tableLayout, tableJson);
                }

                View btnAction = rootView.findViewById(R.id.btnAction);
                if (btnAction != null) {
                    btnAction.setOnClickListener(v -> hide());
                }

                // Sized to its content, using the TYPE_PRIORITY_PHONE window type and dimming what
                // lies behind it by 0.6.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        PixelFormat.TRANSLUCENT
                );
                
                params.gravity = Gravity.CENTER;
                params.dimAmount = 0.6f;

                try {
                    wm.addView(rootView, params);
                    // The reference is set only after addView succeeds, so only attached views are
                    // ever tracked.
                    popupViewRef = new WeakReference<>(rootView);
                    logger.debug("Showing table message popup: {}", title);
                } catch (Exception e) {
                    logger.error("Could not add popup to WindowManager: {}", e.getMessage());
                    popupViewRef = null;
                    return;
                }

                // Removing first restarts the countdown, so a popup that replaced another still
                // gets the full ten seconds.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, POPUP_DURATION);

            } catch (Exception e) {
                logger.error("Failed to show table message popup", e);
                popupViewRef = null;
            }
        });
    }

    /**
     * Expects a JSON array of objects, each with a "row" array of cells holding "text" and an
     * optional "textColor". For example [{"row":[{"text":"A"},{"text":"B"}]}] gives label A and
     * value B, while a row with one cell spans both columns and hides the value; cells past the
     * second are ignored. A missing "row" key or an unparsable colour throws into show, which then
     * drops that popup.
     */
    private static void populateTable(Context context, TableLayout tableLayout, String tableJson) throws Exception {
        tableLayout.removeAllViews();
        JSONArray rows = new JSONArray(tableJson);
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < rows.length(); i++) {
            JSONObject rowObj = rows.getJSONObject(i);
            JSONArray cells = rowObj.getJSONArray("row");
            
            // Inflated against tableLayout for its layout params but not attached; it is added
            // explicitly at the end of the loop.
            TableRow tr = (TableRow) inflater.inflate(R.layout.table_row, tableLayout, false);
            TextView label = tr.findViewById(R.id.row_label);
            TextView value = tr.findViewById(R.id.row_value);

            if (cells.length() > 0) {
                JSONObject cell0 = cells.getJSONObject(0);
                label.setText(cell0.optString("text", ""));
                label.setTypeface(barlowRegular);
                if (cell0.has("textColor")) {
                    label.setTextColor(Color.parseColor(cell0.getString("textColor")));
                }
                
                // The cast relies on the label sitting directly inside the inflated TableRow. One
                // cell spans two columns at wrapped width; two or more give the label a single
                // column.
                TableRow.LayoutParams lp = (TableRow.LayoutParams) label.getLayoutParams();
                if (cells.length() == 1) {
                    lp.span = 2;
                    lp.width = TableRow.LayoutParams.WRAP_CONTENT;
                } else {
                    lp.span = 1;
                }
                label.setLayoutParams(lp);
            }

            if (cells.length() > 1) {
                JSONObject cell1 = cells.getJSONObject(1);
                value.setText(cell1.optString("text", ""));
                value.setTypeface(barlowRegular);
                if (cell1.has("textColor")) {
                    value.setTextColor(Color.parseColor(cell1.getString("textColor")));
                }
                value.setVisibility(View.VISIBLE);
            } else {
                value.setVisibility(View.GONE);
            }

            tableLayout.addView(tr);
        }
    }

    /**
     * Reports what this class tracks, not what the window manager shows, so it is true only
     * between a successful addView and the next cleanup.
     */
    public static boolean isVisible() {
        return popupViewRef != null && popupViewRef.get() != null;
    }

    /**
     * A single shared instance, so removeCallbacks cancels exactly the pending auto-hide.
     */
    private static final Runnable hideRunnable = MessagePopup::hide;

    /**
     * Also posted to the main thread, so it runs after any show already queued; a null controller
     * throws inside the runnable and is only logged.
     */
    public static void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowManager wm = (WindowManager) MFApplication.getController()
                            .getContext()
                            .getApplicationContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                    cleanupInternal(wm);
                } catch(Exception e) {
                    logger.error("Failed to hide message popup", e);
                }
            }
        });
    }

    /**
     * Cancels the pending auto-hide before hiding, so no timed hide stays queued.
     */
    public static void clear() {
        handler.removeCallbacks(hideRunnable);
        hide();
    }

    /**
     * Removes the view only while it still has a parent, logs any removal error, and clears the
     * reference in every case once it was set.
     */
    private static void cleanupInternal(WindowManager wm) {
        if (popupViewRef != null) {
            View v = popupViewRef.get();
            if (v != null) {
                try {
                    if (v.getParent() != null) {
                        wm.removeView(v);
                        logger.debug("Removed message popup from WindowManager");
                    }
                } catch (Exception e) {
                    logger.warn("Error while removing message popup: {}", e.getMessage());
                }
            }
            popupViewRef = null;
        }
    }
}
