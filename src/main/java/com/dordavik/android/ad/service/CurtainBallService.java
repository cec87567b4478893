/*
 * Shows a floating entry button as a system overlay window while a client is bound, and opens the
 * locally stored app wall page when it is tapped. onBind reads position, color, counter and
 * isFixedBall from the intent extras, then initView builds the view. A fixed button (AppEntryView)
 * is docked to one screen edge. A pin ball (PinBallView) can be dragged, and after release a
 * Handler loop slides it to the nearer side edge in 50 ms steps. setActivityBeforeBind must be
 * called before binding, because the web view is built from that Activity. setRequest must be
 * called before a tap, because the click reads mRequest's pub value.
 */
package com.dordavik.android.ad.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dordavik.android.ad.AdRequest;
import com.dordavik.android.ad.IPinBallView;
import com.dordavik.android.ad.PinBallView;
import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.AppEntryView;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;
import com.dordavik.android.embedbrowser.EmbedBrowserWebView;

/* CurtainBallService class
*
* Draws the curtain ball as a floating window on screen.
*/
public class CurtainBallService extends Service implements OnClickListener,OnTouchListener {
    /**
     * Holds either an AppEntryView or a PinBallView; it is cast to View for every WindowManager
     * call.
     */
    private IPinBallView touchBallView;
    private CurtainAdPosition _curtainAdPosition = CurtainAdPosition.BOTTOM;
    private WindowManager wm;

    private Context mContext;
    private WebView _webview;
    private AdRequest mRequest;

    /**
     * The one set of window parameters shared by initView, dragging, parking and the binder; each
     * change takes effect only through addView or updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private Intent passedIntent;

    /**
     * Static, so it must be set by setActivityBeforeBind before onBind runs initView.
     */
    private static Activity sActivity;
    private int _color;

    private float x;
    private float y;
    // 移動後減掉的座標記錄
    private float offsetX;
    private float offsetY;

    private boolean isMoving=false;
    /**
     * Chosen from the "isFixedBall" extra in onBind. True selects the docked AppEntryView, which
     * gets no touch listener and never parks.
     */
    private boolean isFixedBall=true;

    /**
     * Window position at ACTION_DOWN, used as the origin for the drag threshold.
     */
    private float initX;
    private float initY;
    /**
     * Finger offset inside the view at ACTION_DOWN, so raw coordinates minus it give the window's
     * top-left corner.
     */
    private float touchX;
    private float touchY;

    private Handler parkingHandler;
    private Runnable parkingRunnable;
    private int counterDiff = 0;

    public static void setActivityBeforeBind(Activity activity){
        sActivity = activity;
    }

    public CurtainBallService(){
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds the view, prepares window params and the parking loop, then adds the view to the
     * WindowManager. It is called from onBind after the extras have been read.
     */
    private void initView() {
        mContext = getApplication().getApplicationContext();
        wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        if (isFixedBall) {
            touchBallView = new AppEntryView(mContext, counterDiff, _curtainAdPosition);
        } else {
            touchBallView = new PinBallView(mContext, counterDiff, _color);
            ((View) touchBallView).setOnTouchListener(this);
        }
        ((View)touchBallView).setOnClickListener(this);

        params = new LayoutParams(0, 0);
        _webview = new EmbedBrowserWebView(sActivity);
        _webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        _webview.getSettings().setLoadsImagesAutomatically(true);


        int screenWidth = DeviceInfoManager.getTheManager().getScreenWidth(mContext);
        int screenHeight = DeviceInfoManager.getTheManager().getScreenHeight(mContext);

        // In orientation "h" the two sizes are swapped, e.g. 1080 x 1920 becomes 1920 x 1080.
        if(DeviceInfoManager.getTheManager().getOrientation(mContext).equals("h")){
            // landscape: swap width and height
            screenWidth=screenHeight;
            screenHeight=DeviceInfoManager.getTheManager().getScreenWidth(mContext);
        }
        UtilTools.debugLog(">>>>>screen Width:"+ screenWidth + " Height:" + screenHeight);

        // Replaces the placeholder params created above with overlay params anchored at the
        // top-left corner.
        params = initCurtainAdPosition(_curtainAdPosition);
        
        UtilTools.debugLog(">>>>>init x:"+ params.x + " y:" + params.y);

        parkingHandler = new Handler();
        // Reposts itself every 50 ms, then moves the ball one step. startParking starts it, and
        // stopParking, also called once the ball reaches the edge, removes pending posts.
        parkingRunnable = new Runnable(){
            @Override
            public void run() {
                parkingHandler.postDelayed(this, 50);
                updatePark();
            }
        };

        touchBallView.startDrawAlpha();

        params.width = touchBallView.getViewWidth(_curtainAdPosition);
        params.height = touchBallView.getViewHeight(_curtainAdPosition);
        // Because gravity is TOP|LEFT, x and y are pixel offsets of the corner. Example: RIGHT
        // with screen 1080 x 1920 and a 100 x 300 view gives x 980 and y 810, vertically centred
        // on the right edge.
        if (_curtainAdPosition.equals(CurtainAdPosition.RIGHT)) {
            params.x = screenWidth - params.width;
            params.y = (screenHeight - params.height) / 2;
        } else if (_curtainAdPosition.equals(CurtainAdPosition.LEFT)) {
            params.x = 0;
            params.y = (screenHeight - params.height) / 2;
        } else if (_curtainAdPosition.equals(CurtainAdPosition.TOP)) {
            params.x = (screenWidth - params.width) / 2;
            params.y = 0;
        } else {
            params.x = (screenWidth - params.width) / 2;
            params.y = screenHeight - params.height;
        }
        
        // The view appears only here, once params hold its final size and position.
        wm.addView((View)touchBallView, params);

    }
    
    /**
     * Builds overlay params: a TYPE_PHONE window that never takes focus and lets touches outside
     * its bounds reach windows behind it. Gravity is top-left and x, y start at 0. Width and
     * height keep the LayoutParams defaults until a caller sets them.
     */
    private LayoutParams initCurtainAdPosition(CurtainAdPosition curtainAdPosition) {
        LayoutParams initParams;
        initParams = new LayoutParams(); // 初始化params
        initParams.type = LayoutParams.TYPE_PHONE; // 電話型窗口，一般都在應用程序窗口之上
        initParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; // 不能抢占聚焦点
        initParams.flags = initParams.flags | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 這樣就不會擋到window的touch 得事件
        initParams.x = 0;
        initParams.y = 0;
        initParams.gravity = Gravity.TOP | Gravity.LEFT; // 調整懸浮顯示的透明位置為左上
        // RGBA_8888 gives the window an alpha channel, so translucent pixels of the ball blend
        // with what lies behind.
        initParams.format = PixelFormat.RGBA_8888;
        return  initParams;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Stops the parking loop before removing the view, so no queued step updates a view that is no
     * longer in the window.
     */
    @Override
    public void onDestroy() {
        stopParking();
        wm.removeView((View)touchBallView); 

        super.onDestroy();
    }


    //in bind service , need to get the view beforeBindService,  and let
    //this.init to initial the view.
    @Override
    public IBinder onBind(Intent intent) {
        // getExtras() must be non-null and "position" must hold a CurtainAdPosition, or the cast
        // and calls below fail.
        passedIntent = intent;
        _curtainAdPosition = (CurtainAdPosition) passedIntent.getExtras().get("position");
        _color = passedIntent.getExtras().getInt("color");
        counterDiff = passedIntent.getExtras().getInt("counter");
        isFixedBall = passedIntent.getExtras().getBoolean( "isFixedBall");
        // The window is created here rather than in onCreate, because its look depends on the
        // binding intent's extras.
        initView();
        return serviceBinder;
    }
    
    /* Called when all clients have disconnected from a particular interface published by the service. 
    */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    
    //Implement OnClickListener
    @Override
    public void onClick(View view) {
        counterDiff = 0;
        touchBallView.setCounter(counterDiff);
        if (DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
            UtilTools.debugLog("=====MotionEvent.ACTION_CLICK=====");

            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "file://" + mContext.getFilesDir() + "/" + AppwallService.MAIN_ENTERPOINT.concat( "?pub=" ).concat( mRequest.getPub() ) ) );
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(mContext, EmbedBrowserActivity.class);
            mContext.startActivity( intent );
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        UtilTools.debugLog("=====MotionEvent.ACTION_TOUCH=====");
        float density = DeviceInfoManager.getTheManager().getDensity(mContext);
        int radius =  (int) (PinBallView.R * density);

        x = motionEvent.getRawX();
        y = motionEvent.getRawY();
        offsetX = motionEvent.getX();
        offsetY = motionEvent.getY();

        touchBallView.stopDrawAlpha();
        touchBallView.drawAlpha(0);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                    isMoving = false;

                    touchX = offsetX;
                    touchY = offsetY;
                    
                    initX = params.x;
                    initY = params.y;

                    UtilTools.debugLog("=====MotionEvent.ACTION_DOWN=====");
                    UtilTools.debugLog("motionEvent getRawX:"+ x + " motionEvent getRawY:" + y);
                    UtilTools.debugLog("motionEvent getX:"+ offsetX + " motionEvent getY:" + offsetY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw position minus the grab offset is where the window's corner should move to.
                int oX = (int) (x - touchX);
                int oY = (int) (y - touchY);

                // Dragging starts only when the target lies more than the radius from the start
                // position on either axis. Example: radius 60, start (0,500), target (80,520)
                // gives |80-0| = 80 > 60, so it moves.
                if(!isMoving && (Math.abs(oX - initX) > radius || Math.abs(oY - initY) > radius)) {
                    isMoving=true;
                }

                if (isMoving) {
                    UtilTools.debugLog("=====MotionEvent.ACTION_MOVE=====");
                    UtilTools.debugLog("motionEvent getRawX:"+ x + " motionEvent getRawY:" + y);
                    UtilTools.debugLog("getX:" + motionEvent.getX() + " getY:"
                            + motionEvent.getY());

                    // 改變顯示的透明位置
                    params.x = oX;
                    params.y =  oY;
                    // update the floating window layout
                    UtilTools.debugLog("params.x:"+ params.x + " params.y:" + params.y);

                    wm.updateViewLayout((View)touchBallView, params);
                }
                break;

                // Parking starts only after a real drag; a tap leaves the ball where it is.
                case MotionEvent.ACTION_UP:
                    if (isMoving) {
                        startParking();
                    }

                    UtilTools.debugLog("=====MotionEvent.ACTION_UP=====");
                    touchY = 0;
                    touchX = 0;

                    touchBallView.startDrawAlpha();
                    break;
            }
        // Returning false after a tap lets the view's own touch handling turn it into onClick.
        // Returning true after a drag consumes the release, so no click fires.
        return isMoving;
    }

    /**
     * Has an effect only for the pin ball. It moves the window 47 px toward the side its x lies
     * nearer to, and clamps at 0 or screenWidth - 2*radius.
     */
    private void updatePark() {
        if(!isFixedBall) {
            float density = DeviceInfoManager.getTheManager().getDensity(mContext);
            int radius =  (int) (PinBallView.R * density);

            int screenWidth = DeviceInfoManager.getTheManager().getScreenWidth(mContext);
            if(DeviceInfoManager.getTheManager().getOrientation(mContext).equals("h")){
                screenWidth = DeviceInfoManager.getTheManager().getScreenHeight(mContext);
            }
            // Example: width 1080 and radius 60 give centerX 480. At x 500 the ball moves right:
            // 500 + 47*10 = 970, which exceeds 960 and is clamped to 960.
            int centerX = (screenWidth - radius * 2) / 2;
            boolean edgeX = params.x <= centerX;
            if (edgeX) {
                params.x -= 47;
                if (params.x < 0) {
                    params.x = 0;
                    stopParking();
                }
            } else {
                params.x += 47;
                if (params.x > screenWidth - radius * 2) {
                    params.x = screenWidth - radius * 2;
                    stopParking();
                }
            }
            wm.updateViewLayout((View)touchBallView, params);
        }
    }

    /**
     * Clears any queued step first, so only one chain of the runnable is started here.
     */
    private void startParking() {
        stopParking();
        parkingHandler.post(parkingRunnable);
    }

    private void stopParking() {
        parkingHandler.removeCallbacks(parkingRunnable);
    }

    private CurtainBallServiceBinder serviceBinder = new CurtainBallServiceBinder();
    
    public class CurtainBallServiceBinder extends Binder {
        public CurtainBallService getService(){
            return CurtainBallService.this;
        }

        /**
         * Returns the ball as a plain View so callers need not know which of the two view types is
         * in use.
         */
        public View getTouchball(){
            //there are two ball views (PinBallView and AppEntryView), so the return type is View
            return (View) touchBallView;
        }
        public LayoutParams getParams(){
            return params;
        }
        /**
         * Adopts the caller's params and applies them through updatePark, which for the pin ball
         * also moves it one step toward an edge; the fixed ball takes them as they are.
         */
        public void setParams(LayoutParams initParams){
            params = initParams;
            updatePark();
            if (isFixedBall) {
                wm.updateViewLayout((View) touchBallView, params);
            }
        }

        /**
         * Updates the stored counter and the badge shown on the view. The view must already exist,
         * so this works only after onBind.
         */
        public void setCounter(int counter) {
            counterDiff = counter;
            touchBallView.setCounter( counterDiff );
        }
        public int getCounter() {
            return counterDiff;
        }

        /**
         * Rebuilds top-left overlay params, keeps the view's size, places it on the given edge as
         * initView does and applies them to the already added view.
         */
        public void setCurtainAdPosition(CurtainAdPosition curtainAdPosition) {
            int width = params.width;
            int height = params.height;
            int screenWidth = DeviceInfoManager.getTheManager().getScreenWidth(mContext);
            int screenHeight = DeviceInfoManager.getTheManager().getScreenHeight(mContext);
            if(DeviceInfoManager.getTheManager().getOrientation(mContext).equals("h")){
                screenWidth = screenHeight;
                screenHeight = DeviceInfoManager.getTheManager().getScreenWidth(mContext);
            }
            params = initCurtainAdPosition( curtainAdPosition );
            params.width = width;
            params.height = height;
            params.x = curtainAdPosition.equals(CurtainAdPosition.RIGHT) ? screenWidth - width
                    : curtainAdPosition.equals(CurtainAdPosition.LEFT) ? 0 : (screenWidth - width) / 2;
            params.y = curtainAdPosition.equals(CurtainAdPosition.TOP) ? 0
                    : curtainAdPosition.equals(CurtainAdPosition.BOTTOM) ? screenHeight - height : (screenHeight - height) / 2;
            wm.updateViewLayout( (View) touchBallView, params );
        }

        /**
         * Must be set before the first tap, since onClick reads the pub value from it.
         */
        public void setRequest(AdRequest request) {
            mRequest = request;
        }
    }
}
