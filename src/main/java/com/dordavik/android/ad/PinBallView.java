/*
 * Draws a round ball: faint concentric rings in ballColor and, while counter is above zero, a
 * small red disc with the counter number toward the upper left. Its size comes from the static R
 * times screen density and is reported by getViewHeight and getViewWidth whatever the position.
 * setCounter and drawAlpha change state and invalidate, so onDraw repaints. startDrawAlpha
 * schedules alphaRunnable after five seconds; from then on it sets the ring fade and reposts
 * itself until stopDrawAlpha removes it.
 */
package com.dordavik.android.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;

import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.PinBadgeView;

public class PinBallView extends View implements IPinBallView {
	/**
	 * Static and public, so a change affects every instance: the view size is fixed from it at
	 * construction, while onDraw rereads it on each draw.
	 */
	public static int R = 30;
	public static int FONT_SIZE = 12;
	public CurtainAdPosition curtainAdPosition = CurtainAdPosition.RIGHT;
	public int ballColor = Color.WHITE;
	protected PinBadgeView _pBadge;
        private Context mContext;	

    private Handler alphaHandler;
    private Runnable alphaRunnable;

	/**
	 * Badge number; the badge is drawn only while it is above zero.
	 */
	private int counter=1;
	/**
	 * Subtracted from every ring alpha; it stays 0 until drawAlpha sets it.
	 */
	private int alphaDiff = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	public PinBallView(Context context) {
		super(context);

		this.mContext = context;
		float density = DeviceInfoManager.getTheManager().getDensity(this.getContext());
		float radius = R * density;
		// The cast applies to radius before doubling, so the size is the truncated radius times
		// two. For 22.5 px that gives 44, not 45.
		viewHeight = (int)radius*2;
		viewWidth = (int)radius*2;
		this.initPinBallViewEvent();
	}

	public PinBallView(Context context,int counter) {
		super(context);
		this.mContext = context;
		this.counter = counter;
		float density = DeviceInfoManager.getTheManager().getDensity(this.getContext());
		float radius = R * density;
		viewHeight = (int)radius*2;
		viewWidth = (int)radius*2;
		this.initPinBallViewEvent();
	}
	
	
	public PinBallView(Context context,int counter,int bColor) {
		super(context);
		this.mContext = context;
		this.counter = counter;
		this.ballColor = bColor;
		float density = DeviceInfoManager.getTheManager().getDensity(this.getContext());
		float radius = R * density; 
		viewHeight = (int)radius*2;
		viewWidth = (int)radius*2;
		this.initPinBallViewEvent();
	}
	
		private void initPinBallViewEvent(){
			
        // Handler() takes the looper of the constructing thread, so the runnable runs on that
        // thread.
        this.alphaHandler = new Handler();      
        this.alphaRunnable = new Runnable() {      
            public void run() {   
            	drawAlpha(35);

                // post with no delay queues the runnable again at once, so after its first run it
                // repeats on every pass of the looper until stopDrawAlpha removes it.
                alphaHandler.post(this); 
            }	
        };  
		
    }
	
	@Override
	public void setCounter(int counter) {
		this.counter = counter;
		this.invalidate();
	}

	@Override
	public int getCounter() {
		return this.counter;
	}
	
	@Override
	public int getViewHeight(CurtainAdPosition type) {
				// The position is ignored; width and height are both the truncated radius doubled.
				return this.viewHeight;
	}

	@Override
	public int getViewWidth(CurtainAdPosition type) {
		return this.viewWidth;
	}
      
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(this.ballColor);
				paint.setStyle(Style.FILL);
		float density = DeviceInfoManager.getTheManager().getDensity(this.getContext());
		float radius = R * density;
		// Recomputed on each draw from the current density and R; viewWidth is not.
		viewHeight = (int)radius*2;
		float radio =radius;
		float cx = radius;
		float cy = radius;
		// The badge center lies on the 45 degree line toward the upper left, at the radius minus
		// 10 dp from the ball center. At density 2, a radius of 60 gives 60 - 40 * 0.7071 ≈ 31.7
		// for both x and y.
		float fontX = (float)(cx-((radio- 10f * density)*Math.cos(1*(Math.PI/4d))));
		float fontY = (float)(cy-((radio- 10f * density)*Math.sin(1*(Math.PI/4d))));
		this.drawBackground(canvas, paint, cx, cy, radius);
		this.drawUpdateCounter(canvas, paint, fontX, fontY);
	}

	private void drawBackground(Canvas canvas,BitmapDrawable bitmap,float cx, float xy){
	}
	
	private void drawBackground(Canvas canvas,Paint paint,float cx, float cy, float radius){
		float radio =radius;
		radio -=(radius/6f);

		// setAlpha runs after setColor in onDraw, so it replaces the alpha of ballColor; with
		// alphaDiff 35 the outer ring gets alpha 65 of 255.
		paint.setAlpha(100-this.alphaDiff);
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(5);
		canvas.drawCircle(cx, cy, radio, paint);
		
		paint.setStyle(Style.FILL);
		// Three filled discs at 5/6, 4/6 and 3/6 of the radius, with alphas of 50, 60 and 70 minus
		// alphaDiff. The smaller discs stack on the larger ones, so the center is the most opaque.
		for(int i=1;i<=3;i++){
			paint.setAlpha(40-this.alphaDiff+i*10);
			radio =radius;
			radio -=(i*(radius/6f));
			canvas.drawCircle(cx, cy, radio, paint);
		}
		
	}
	
	
	private void drawUpdateCounter(Canvas canvas,Paint paint,float fontX, float fontY){
		float density = DeviceInfoManager.getTheManager().getDensity(this.getContext());
		float radius = R * density;
		// The radius here is half the ball radius, and the red disc gets half of that again: 15 px
		// at density 2.
		radius = radius/2f;
        Path path = new Path();
        
		if(this.counter > 0){
			
			paint.setStyle(Style.FILL);
			paint.setAlpha(100);
			paint.setColor(Color.RED);
			canvas.drawCircle(fontX, fontY,radius/2f,paint);
			// Every branch except TOP sets white paint and a text size of FONT_SIZE times density
			// for the number. Under TOP the number is drawn with the red paint at its existing
			// size.
			if(this.curtainAdPosition.equals(CurtainAdPosition.TOP)){
				// nothing extra for the top position
			}else if(this.curtainAdPosition.equals(CurtainAdPosition.BOTTOM)){
				double t1 = (radius*Math.cos(5*(Math.PI/12)));
				double v1 = (radius*Math.sin(5*(Math.PI/12)));
				float vertexX1 = (float)(fontX - t1);
				float vertexY1 = (float)(fontY - v1);
				double t2 = (radius*Math.cos(1*(Math.PI/12)));
				double v2 = (radius*Math.sin(1*(Math.PI/12)));
				UtilTools.debugLog("t2",String.valueOf(t2));
				UtilTools.debugLog("v2",String.valueOf(v2));
				float vertexX2 = (float)(fontX - t2);
				float vertexY2 = (float)(fontY - v2);
				path.moveTo(fontX, fontY);
				path.lineTo(vertexX1, vertexY1);
				path.lineTo(vertexX2, vertexY2);
				path.close();
				paint.setColor(Color.WHITE);
				paint.setTextSize(FONT_SIZE*density);
				
			}else if(this.curtainAdPosition.equals(CurtainAdPosition.LEFT)){
				double t1 = (radius*Math.cos(7*(Math.PI/12)));
				double v1 = (radius*Math.sin(7*(Math.PI/12)));
				float vertexX1 = (float)(fontX - t1);
				float vertexY1 = (float)(fontY - v1);
				double t2 = (radius*Math.cos(11*(Math.PI/12)));
				double v2 = (radius*Math.sin(11*(Math.PI/12)));
				float vertexX2 = (float)(fontX - t2);
				float vertexY2 = (float)(fontY - v2);
				path.moveTo(fontX, fontY);
				path.lineTo(vertexX1, vertexY1);
				path.lineTo(vertexX2, vertexY2);
				path.close();
				paint.setColor(Color.WHITE);
				paint.setTextSize(FONT_SIZE*density);
				
			}else{
				double t1 = (radius*Math.cos(5*(Math.PI/12)));
				double v1 = (radius*Math.sin(5*(Math.PI/12)));
				float vertexX1 = (float)(fontX - t1);
				float vertexY1 = (float)(fontY - v1);
				double t2 = (radius*Math.cos(1*(Math.PI/12)));
				double v2 = (radius*Math.sin(1*(Math.PI/12)));
				float vertexX2 = (float)(fontX - t2);
				float vertexY2 = (float)(fontY - v2);
				path.moveTo(fontX, fontY);
				path.lineTo(vertexX1, vertexY1);
				path.lineTo(vertexX2, vertexY2);
				path.close();
				paint.setColor(Color.WHITE);
				paint.setTextSize(FONT_SIZE*density);
			}
			
			// Shifting by a quarter of the font size places the text around the badge center; at
			// density 2 that is 6 px left and 6 px down.
			canvas.drawText(String.valueOf(this.counter), (fontX - ( (FONT_SIZE*density)/4f) ), (fontY + (FONT_SIZE*density)/4f) , paint);
		
		}

	}

	@Override
	public void invalidate() {
		super.invalidate();
	}
	
	@Override
	public void drawAlpha(int alphaDiff){
		this.alphaDiff = alphaDiff;
		this.invalidate();
	}

	@Override
	public void startDrawAlpha() {
		// Removing any pending callback first leaves at most one chain, so calling start twice
		// does not double the reposting.
		stopDrawAlpha();
		
		alphaHandler.postDelayed(alphaRunnable, 5000);  
	}

	@Override
	public void stopDrawAlpha() {
		alphaHandler.removeCallbacks(alphaRunnable);  
	}
	
	
}
