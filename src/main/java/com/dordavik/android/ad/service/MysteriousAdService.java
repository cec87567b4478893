/*
 * Shows the app wall's entry (AppEntryView) as an overlay window while MysteriousAd is bound. A tap
 * opens the locally stored app wall page in EmbedBrowserActivity and is remembered, so that
 * MysteriousAd can lock itself when it hides.
 */
package com.dordavik.android.ad.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.dordavik.android.ad.AdRequest;
import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.AppEntryView;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;

/**
 * Bound clients drive the overlay through MysteriousAdServiceBinder. setAdRequest has to come
 * before a tap, because onClick builds the page URL from mRequest's pub.
 */
public class MysteriousAdService extends Service implements View.OnClickListener {
    private WindowManager wm;
    private AppEntryView entryView;
    private AdRequest mRequest;
    private Activity mActivity;
    /**
     * Set by the first tap made while the network is up; nothing in this class clears it.
     */
    private boolean isClicked = false;
    private MysteriousAdServiceBinder mBinder = new MysteriousAdServiceBinder();

    /**
     * Each bind builds a new entry view and adds it to the window manager as its own window at the
     * right edge, vertically centred.
     */
    @Override
    public IBinder onBind(Intent intent) {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        entryView = new AppEntryView(getApplicationContext(), 0, CurtainAdPosition.RIGHT);
        entryView.setOnClickListener(this);

        LayoutParams params = new LayoutParams();
        params.type = LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input with the app below, and NOT_TOUCH_MODAL lets touches
        // outside the entry reach the windows behind it.
        params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.format = PixelFormat.RGBA_8888;
        // The window takes the entry view's own right-edge size, so the overlay covers no more
        // than the entry.
        params.width = entryView.getViewWidth(CurtainAdPosition.RIGHT);
        params.height = entryView.getViewHeight(CurtainAdPosition.RIGHT);
        wm.addView(entryView, params);
        return mBinder;
    }

    @Override
    public void onClick(View view) {
        // Uses the Activity passed through the binder when there is one, else the application
        // context; starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
        // which is added below.
        Context context = mActivity != null ? mActivity : getApplicationContext();
        // Without a network the tap neither opens the page nor counts as a click.
        if (DeviceInfoManager.getTheManager().isNetworkAvailable(context)) {
            UtilTools.debugLog("=====MysteriousAdService CLICK=====");
            isClicked = true;
            String url = "file://" + context.getFilesDir() + "/"
                    + AppwallService.MAIN_ENTERPOINT.concat("?pub=").concat(mRequest.getPub());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setClass sends this ACTION_VIEW intent to EmbedBrowserActivity only, instead of
            // letting the system choose a viewer.
            intent.setClass(context, EmbedBrowserActivity.class);
            context.startActivity(intent);
        }
    }

    public class MysteriousAdServiceBinder extends Binder {
        public void setAdRequest(AdRequest request) {
            mRequest = request;
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }

        public void setCounter(int counter) {
            entryView.setCounter(counter);
        }

        public boolean checkIsClicked() {
            return isClicked;
        }

        /**
         * entryView is nulled after removal, so a second close does nothing instead of removing
         * the view twice.
         */
        public void close() {
            if (entryView != null) {
                wm.removeView(entryView);
                entryView = null;
            }
        }
    }
}
