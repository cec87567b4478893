/*
 * Shows an ad view inside a centered, title-less dialog that also holds a quit button. The
 * constructor builds the dialog with the ad view hidden. loadAd starts the request and opens the
 * dialog at once. When the view reports a load, show posts RunnableByPopup, which sizes the dialog
 * to the view and reveals it. Back press, clicks, leaving the app and the quit button all lead to
 * hide. Every dismissal sends AD_CLOSED back to the view.
 */
package com.dordavik.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.util.ui.BackgroudPanel;
import com.dordavik.android.ad.util.ui.InterstitialDialog;
import com.dordavik.android.ad.util.ui.QuitButtomView;

public class InterstitialAd{
	private static final int ID_CONTENT_LAYOUT = 1;
	private static final int ID_QUIT_LAYOUT = 2;
	/**
	 * Fixed at construction; the dialog layout, JS interface and listeners all refer to this one
	 * view.
	 */
	private final AdFloatView mView;
	private Activity mActivity;
	private Context mContext;
	private RelativeLayout mCvPopDialogLayout;
	private LinearLayout mCvPopupLayout;
	private Dialog mDialog;
	private Window mDialogWindow;
	private AdListener mAdListener;
	private BackgroudPanel _bgPanel;
	private WindowManager.LayoutParams _bgParams;
	private WindowManager.LayoutParams _winParams;
	private QuitButtomView _quitBtn;
	private WindowManager.LayoutParams _quitParams;
	private AdSize mAdSize;
	@SuppressWarnings("deprecation")
	public InterstitialAd(Activity activity,AdSize adsize){
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		// Only AdSize.FULL_SCREEN_FLAG selects the full-screen subclass; any other size gets a
		// plain floating view.
		if(adsize.equals(AdSize.FULL_SCREEN_FLAG))
			mView = new AdFullScreenView(activity);
		else
			mView = new AdFloatView(activity);
		initDialogView();
	}

	public AdFloatView getAdView() {
		return mView;
	}
	/**
	 * The instance is registered on the view's JS interface only if none is set yet, so a second
	 * call keeps the first registration.
	 */
	public void show(){
		if(mView.getJsInterface().getInterstitialAd()==null)
			mView.getJsInterface().setInterstitialAd(this);
		// The Handler is bound to the calling thread's Looper, so show must run on a thread that
		// has one; the resize happens on a later pass of that loop.
		new Handler().post(new RunnableByPopup());
	}
	public void hide(){
		// Every dismissal, including the quit button and back press, fires the OnDismissListener,
		// which sends AD_CLOSED to the ad view.
		mDialog.dismiss();
	}
	public boolean isLoaded(){
		return mView.isLoaded();
	}
	public void setAdListener(AdListener adListener){
		mView.setAdListener(adListener);
	}
	/**
	 * The dialog opens before the ad arrives; the view stays hidden until RunnableByPopup calls
	 * mView.show().
	 */
	public void loadAd(AdRequest adRequest){
		mView.loadAd(adRequest);
		mDialog.show();
	}
	public int getAdWidth(){
		return mView.getAdWidth();
	}
	public int getAdHeight(){
		return mView.getAdHeight();
	}

	private WindowManager.LayoutParams getBgLayoutParams() {
		return _bgParams;
	}

	public WindowManager.LayoutParams getWindowParams() {
		return _winParams;
	}
	private void initDialogView() {
		_quitBtn = new QuitButtomView(mActivity);
		_quitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	    RelativeLayout.LayoutParams mCvPopDialogButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// quit button in the top-left corner
		mCvPopDialogButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mCvPopDialogButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The negative left margin pushes the button 10 pixels past the layout's left edge.
		mCvPopDialogButtonParams.setMargins(-10, 0, 0, 0);
		mCvPopDialogLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams mCvPopDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams mCvPopupLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mCvPopupLayout = new LinearLayout(mActivity);
		
		// Kept hidden so an empty view is not visible while the dialog is open during loading.
		mView.hide();
		mCvPopupLayout.addView(mView);
		mCvPopDialogLayout.addView(mCvPopupLayout, mCvPopupLayoutParams);
		// The button is added after the ad container, so the RelativeLayout draws it on top of the
		// ad.
		mCvPopDialogLayout.addView(_quitBtn, mCvPopDialogButtonParams);
		
		mDialog = new InterstitialDialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogWindow = mDialog.getWindow();
		mDialogWindow.setGravity(Gravity.CENTER);
		// _winParams is the window's own attributes object, which getWindowParams hands out.
		_winParams = mDialogWindow.getAttributes();
		_winParams.format = PixelFormat.RGBA_8888;
		mDialogWindow.setAttributes(_winParams);
		mDialog.setContentView(mCvPopDialogLayout, mCvPopDialogLayoutParams);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// notify the ad view that it was closed
				mView.SendMessage(AdBaseView.AD_CLOSED);
			}
		});
		// Internal wiring: a finished load shows the dialog, and every exit event closes it.
		mView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				show();
			}
			@Override
			public void onAdLeftApplication() {
				hide();
			}
			@Override
			public void onAdClicked(Message msg) {
				hide();
			}
			@Override
			public void onBackPressed() {
				hide();
			}
		});
	}
	/**
	 * Builds an interstitial, sets a listener on its view that behaves like the internal one, and
	 * starts loading with the given pub value. Returns the instance so the caller can hide it
	 * later.
	 */
	public static InterstitialAd simpleShow(Activity activity,final String pub,AdSize adsize){
		final InterstitialAd interstitialAd = new InterstitialAd(activity, adsize);
		final AdFloatView adView = interstitialAd.getAdView();
		final AdRequest adRequest = new AdRequest();
		adRequest.setPub(pub);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
			}
			@Override
			public void onAdLeftApplication() {
				interstitialAd.hide();
			}
			@Override
			public void onAdClicked(Message msg) {
				interstitialAd.hide();
			}
			@Override
			public void onBackPressed() {
				interstitialAd.hide();
			}
		});
		interstitialAd.loadAd(adRequest);
		return interstitialAd;
	}
	/**
	 * Runs on the posted loop pass and uses the view's reported size, so a 320×480 view gives a
	 * 320×480 content area and window.
	 */
	private class RunnableByPopup implements Runnable{
		public void run() {
			int adWidth = mView.getViewWidth();
			int adHeight = mView.getViewHeight();
			mDialogWindow = mDialog.getWindow();
			RelativeLayout.LayoutParams mCvPopDialogLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
			mView.show();
			mDialog.setContentView(mCvPopDialogLayout, mCvPopDialogLayoutParams);
			// The window itself is resized as well; otherwise it would keep its earlier layout
			// size around the content.
			mDialogWindow.setLayout(adWidth, adHeight);
			mDialog.show();
		}	
	}

}
