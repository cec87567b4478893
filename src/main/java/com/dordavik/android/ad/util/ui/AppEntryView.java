/*
 * A RelativeLayout that shows an entry icon with a PinBadgeView counter, placed on the edge named
 * by curtainAdPosition. Construction loads the icon from appentry.png in the app's files
 * directory. When that file is absent, it starts a DownloadImageTask for ICON_RESOURCE instead.
 * Either path ends in transform, which rotates the bitmap to face the chosen edge and adds the
 * icon and badge. The reported width and height come from the rotated bitmap, so they change once
 * an image has arrived.
 */
package com.dordavik.android.ad.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavik.android.ad.IDownloadImageTaskCallback;
import com.dordavik.android.ad.IPinBallView;
import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.DownloadImageTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 广告入口入口视图
 *
 */
public class AppEntryView extends RelativeLayout implements IPinBallView{
 	private Context mContext;
	public CurtainAdPosition curtainAdPosition = CurtainAdPosition.RIGHT;
	public static final int FONT_SIZE = 12;
	private static final int ICON_VIEW_ID = 1;
	private PinBadgeView badge;
	private int counter = 1;
	private static final String ICON_FILE = "appentry.png";
	public static String ICON_RESOURCE = "http://img.adcdn.example/s/uae/g/09/sdk/appentry.png";
	private ImageView iconView;
	private Bitmap resizeBitmap;
	private DownloadImageTask downloadImageTask;
		
	/**
	 * counter and position are assigned before initLoadAppEntryIcon, because a cached icon is
	 * transformed at once, and both the badge count and the rotation read these fields. The
	 * one-argument form keeps the defaults, a count of 1 and RIGHT.
	 */
	public AppEntryView(Context context, int msgCount, CurtainAdPosition pos) {
		super(context);
		this.counter = msgCount;
		this.curtainAdPosition = pos;
		this.mContext = context;
        initLoadAppEntryIcon();
	}
	
	public AppEntryView(Context context) {
		super(context);
		this.mContext = context;
        initLoadAppEntryIcon();
	}
	
	public void initLoadAppEntryIcon(){
	    iconView = new ImageView(mContext);
		badge = new PinBadgeView( mContext, counter );	
	    File iconFile = new File(mContext.getFilesDir()+"/"+ICON_FILE);
	    if( iconFile.exists() ) {
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				FileInputStream in = new FileInputStream(iconFile);
				Bitmap imageBitmap = BitmapFactory.decodeStream(
						in, null, op);
				in.close();
				transform(imageBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    else{
			// Once the icon is downloaded, the callback runs transform with the new bitmap. Until
			// then the layout has no children, and the sizes fall back to the defaults in
			// viewWidth and viewHeight.
			downloadImageTask = new DownloadImageTask(iconView,iconFile,new IDownloadImageTaskCallback() {
				@Override
				public void onDownloadFinished(Bitmap imageBitmap) {
					transform(imageBitmap);
				}
			});
			downloadImageTask.execute(ICON_RESOURCE);
	    }
	}
	
	
	/**
	 * 开始旋转
	 */
	private void transform(Bitmap imageBitmap){
		// A cached icon that does not decode leaves the view empty.
		if (imageBitmap == null) {
			return;
		}
		int imageWidth = imageBitmap.getWidth();
		int imageHeight = imageBitmap.getHeight();
		int image_center_x = (int) (imageWidth * 0.5);
		int image_center_y = (int) (imageHeight * 0.5);
		LayoutParams iconViewLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams badgeLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The icon gets a fixed id so the badge's ALIGN_* rules can refer to it.
		iconView.setId(ICON_VIEW_ID);
		Matrix matrix = new Matrix(); 
		// RIGHT keeps the image as it is, LEFT turns it 180 degrees and BOTTOM 90 degrees, each
		// about the image centre. The icon sits on that edge, centred along it. The badge goes on
		// the icon's top-left corner for RIGHT and BOTTOM, and its top-right corner for LEFT.
		int rotate = 0;
		switch (curtainAdPosition) {
			case RIGHT: {
				iconViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconViewLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
				badgeLayoutParam.addRule(RelativeLayout.ALIGN_LEFT,ICON_VIEW_ID);
			    badgeLayoutParam.addRule(RelativeLayout.ALIGN_TOP,ICON_VIEW_ID);
			}break;
			case LEFT: {
				rotate = 180;
				iconViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconViewLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			    badgeLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT,ICON_VIEW_ID);
			    badgeLayoutParam.addRule(RelativeLayout.ALIGN_TOP,ICON_VIEW_ID);
				}break;
			case BOTTOM: {
				rotate = 90;
				iconViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				iconViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				badgeLayoutParam.addRule(RelativeLayout.ALIGN_LEFT,ICON_VIEW_ID);
				badgeLayoutParam.addRule(RelativeLayout.ALIGN_TOP,ICON_VIEW_ID);
					}break;
			}
		    matrix.postRotate(rotate,image_center_x,image_center_y);
		    // A 90-degree turn swaps the sides, so a 60x100 icon at BOTTOM becomes 100x60, and the
		    // view then reports 140 by 100.
		    resizeBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageWidth, imageHeight, matrix, true); 
		    iconView.setImageBitmap(resizeBitmap);
		    this.addView(iconView, iconViewLayoutParam);
		    this.addView(badge, badgeLayoutParam);
	}

	@Override
	public void setCounter(int counter) {
		this.counter = counter;
		// badge is created in initLoadAppEntryIcon, which both constructors call, so after
		// construction the count is always forwarded; the field keeps the value for getCounter
		// either way.
		if( badge != null )
		badge.setCounter(counter);
	}
	
	@Override
	public int getCounter() {
		return this.counter;
	}

	
	@Override
	public int getViewWidth(CurtainAdPosition pos) {
		// Every branch calls viewWidth(), so the result depends only on whether a bitmap has been
		// loaded, not on pos or the position field; the starting 66 is always replaced.
		int width = 66;
		switch (this.curtainAdPosition) {
		case LEFT:
		case RIGHT:
			width = viewWidth();
			break;
		case BOTTOM:
			width = viewWidth();
			break;
		default:
			width = viewWidth();
			break;
		}
		return width;
	}
	
	@Override
	public int getViewHeight(CurtainAdPosition pos) {
		// As in getViewWidth, every branch calls viewHeight(), so the starting 66 is never
		// returned.
		int height = 66;
		switch (this.curtainAdPosition) {
		case LEFT:
		case RIGHT:
			height = viewHeight();
			break;
		case BOTTOM:
			height = viewHeight();
			break;
		default:
			height = viewHeight();
			break;
		}
		return height;
	}
	
	private int viewHeight(){
		// Before any bitmap is loaded the view reports 70 wide and 132 high; afterwards each side
		// is the rotated bitmap's size plus 40.
		int viewHeight = 132;
		if( resizeBitmap != null )
		viewHeight = resizeBitmap.getHeight()+40;
		return viewHeight;
	}
	private int viewWidth(){
		int viewWidth = 70;
		if( resizeBitmap != null )
		viewWidth = resizeBitmap.getWidth()+40;
		return viewWidth;
	}

	@Override
	public void startDrawAlpha() {
	}

	@Override
	public void stopDrawAlpha() {
	}

	@Override
	public void drawAlpha(int alpha) {
	}
 
}
