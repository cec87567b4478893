/*
 * Shows an ad view from a bound service. A client binds, receives the one binder instance, and
 * calls setMainActivity. That stores the activity and posts a task that builds the ad view inside
 * a Dialog sized to the ad and centred. A separate path sets up two overlay windows, a translucent
 * full-screen panel and the ad on top, and onDestroy removes both.
 */
package com.dordavik.android.ad.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dordavik.android.ad.AdFloatView;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.BackgroudPanel;

public class InterstitialAdService extends Service implements View.OnClickListener, View.OnTouchListener {
	private Context _context;

	private WindowManager.LayoutParams _winParams;
	private WindowManager.LayoutParams _bgParams;
	private WindowManager _windowmanager;

	private AdFloatView _view;
	private BackgroudPanel _bgPanel;
	
	private Activity mActivity;
	/**
	 * Created once per service, so every bind returns this same instance.
	 */
	private InterstitialAdServiceBinder serviceBinder = new InterstitialAdServiceBinder();


	//服务被创建的时候调用
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		// 销毁时移除浮窗
		super.onDestroy();
		// Each removal has its own try so a failure on the panel, for example because it was never
		// added, still lets the ad view be removed.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					_windowmanager.removeView(_bgPanel);
				} catch (Exception e) {
					UtilTools.debugLog(e.toString());
				}
				try {
					_windowmanager.removeView(_view);
				} catch (Exception e) {
					UtilTools.debugLog(e.toString());
				}
			}
		});
	}
	public void onClick(View v) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	
	/**
	 * Hands out the layout params and lets the bound client set the activity, which starts the
	 * dialog setup.
	 */
	public  class InterstitialAdServiceBinder extends Binder {
		public WindowManager.LayoutParams getParams() {
			return _winParams;
		}

		public void setParams(WindowManager.LayoutParams initParams) {
			_winParams = initParams;
		}
		
		/**
		 * Must be called with a usable activity, since the posted task builds both the Dialog and
		 * the ad view from it.
		 */
		public void setMainActivity(Activity mainActivity) {
			mActivity = mainActivity;
			initDialogView();
		}
	}

	private void initDialogView() {
		// Deferred to a later main-looper message; the ad view is made from the client's activity.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				Dialog dialog = new Dialog(mActivity);
				_view = new AdFloatView(mActivity);

				int adViewWidth = _view.getAdWidth();
				int adViewHeight = _view.getAdHeight();
				
				Window dialogWindow = dialog.getWindow();
				// The dialog window takes the ad's width and height, so the dialog is exactly the
				// ad's size.
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.width = adViewWidth;
				lp.height = adViewHeight;
				lp.format = PixelFormat.RGBA_8888;
				lp.gravity = Gravity.CENTER;
				
				dialog.addContentView(_view, lp);
				dialogWindow.setAttributes(lp);
				dialog.show();
			}
		});
	}
	
	/**
	 * Needs _view to be created first, as it reads the ad size from it and adds it as a window.
	 */
	private void initview() {

		_context = getApplication().getApplicationContext();
		// get the windows manager
		_windowmanager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

		String orientation = DeviceInfoManager.getTheManager().getOrientation(_context);
		int windowWidth = DeviceInfoManager.getTheManager().getScreenWidth(_context);
		int windowHeight = DeviceInfoManager.getTheManager().getScreenHeight(_context);
		
		// When the orientation is "h", width and height swap: a 720 by 1280 report becomes a
		// 1280-wide, 720-high panel.
		if (orientation.equals("h")) { // when orientation is landscape we set the
			// height and width properly.
			windowHeight = DeviceInfoManager.getTheManager().getScreenWidth(_context);
			windowWidth = DeviceInfoManager.getTheManager().getScreenHeight(_context);
		}
		
		_bgParams = new WindowManager.LayoutParams(); // 背景图型浮窗
		_bgParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 悬浮窗类型
		_bgParams.gravity = Gravity.CENTER; // 调整悬浮窗
		_bgParams.format = PixelFormat.RGBA_8888;
		// The panel takes no focus, and touches outside it go to the windows behind.
		_bgParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不接受焦点
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		
		_bgParams.width = windowWidth; // 悬浮窗宽
		_bgParams.height = windowHeight; // 悬浮窗长
		_bgParams.alpha = 0.8f;

		_winParams = new WindowManager.LayoutParams(); // 主内容的浮窗
		_winParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 悬浮窗类型
		_winParams.gravity = Gravity.CENTER; // 调整悬浮窗
		_winParams.format = PixelFormat.RGBA_8888;

		// this is the background panel for the window manager
		_bgPanel = new BackgroudPanel(_context);

		int adViewWidth = _view.getAdWidth();
		int adViewHeight = _view.getAdHeight();
		
		_winParams.width = adViewWidth; // 悬浮窗宽度
		_winParams.height = adViewHeight; // 悬浮窗长度

		_view.show();
		
		try {
			// A view that already has a parent is already attached, so its layout is updated
			// instead of being added a second time, which would throw.
			if (_view.getParent() != null) {
				UtilTools.debugLog("update View from _windowmanager");
				_windowmanager.updateViewLayout(_bgPanel, _bgParams);
				_windowmanager.updateViewLayout(_view, _winParams);
			} else {
				UtilTools.debugLog("add View from _windowmanager");
				_windowmanager.addView(_bgPanel, _bgParams);
				_windowmanager.addView(_view, _winParams);
			}
		} catch (Exception e) {
			UtilTools.debugLog(e.toString());
		}
	}
}
