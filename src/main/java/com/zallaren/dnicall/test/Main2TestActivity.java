/*
 * Plays gift animations on a test screen: "rocket" at once, "car" after 10 s, and "rocket" again
 * after 20 s. Each play loads the gift's PNG from assets, then chains three animations through
 * their end listeners: the tip slides in from the right (1 s), the gift image crosses the screen
 * (2.5 s), and the tip slides out to the left (1 s), after which both views are hidden. giftId and
 * dm are shared across these steps.
 */
package com.zallaren.dnicall.test;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallaren.dnicall.R;

import java.io.InputStream;

public class Main2TestActivity extends Activity {
	String tag = "Main2TestActivity";
	DisplayMetrics dm;
	LinearLayout giftTip;
	ImageView giftViewImage;
	ImageView giftTipImage;
	String giftId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2_test);
		playGiftAnimateInit();

		playGiftAnimate("rocket");

		// Created on the main thread, so the delayed plays run on the UI thread; both delays count
		// from onCreate, and one 4.5 s sequence ends well before the next starts.
		Handler h = new Handler(){};
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				playGiftAnimate("car");
			}
		}, 10000);

		Handler h1 = new Handler(){};
		h1.postDelayed(new Runnable() {
			@Override
			public void run() {
				playGiftAnimate("rocket");
			}
		}, 20000);

	}

	private void playGiftAnimateInit() {
		giftViewImage = (ImageView) findViewById(R.id.giftViewImage);
		giftTip = (LinearLayout) findViewById(R.id.giftTip);
		giftTipImage = (ImageView) findViewById(R.id.giftTipImage);
		dm = getResources().getDisplayMetrics(); 

		// Square view the full screen width on each side, pinned to the top-left corner.
		android.widget.FrameLayout.LayoutParams fl = new android.widget.FrameLayout.LayoutParams(
				dm.widthPixels, 
				dm.widthPixels);
		fl.leftMargin = 0;
		fl.topMargin = 0;
		giftViewImage.setLayoutParams(fl);
		giftViewImage.setVisibility(View.INVISIBLE);
		giftTip.setVisibility(View.INVISIBLE);
	}

	private void playGiftAnimate(String giftId) {
		this.giftId = giftId;
		InputStream in;
		AssetManager assetManager = getAssets();
		try {
			in = assetManager.open("web/image/gift/" + giftId + ".png");
			Bitmap bmp = BitmapFactory.decodeStream(in);

			// car, plane and rocket show their bitmap in both views; any other id shows blank.png
			// in the large view and the gift only in the tip.
			if("car".equals(giftId) || "plane".equals(giftId) || "rocket".equals(giftId)){
				giftViewImage.setImageBitmap(bmp);
				giftTipImage.setImageBitmap(bmp);
			}else{
				InputStream blankin = assetManager.open("web/image/gift/" + "blank.png");
				Bitmap blankbmp = BitmapFactory.decodeStream(blankin);
				giftViewImage.setImageBitmap(blankbmp);
				giftTipImage.setImageBitmap(bmp);
				blankin.close();
			}
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		firstTranslate();
	}

	private void firstTranslate(){
		Log.d(tag, "firstTranslate "  + Thread.currentThread().getId());
		// Moves from one screen width to the right back to the layout position; fill-after keeps
		// it there until the next animation.
		Animation firstTranslateAnimation = new TranslateAnimation(
				dm.widthPixels, 
				0, 
				0, 
				0	);
		firstTranslateAnimation.setDuration(1000);
		giftTip.setAnimation(firstTranslateAnimation);
		firstTranslateAnimation.setFillEnabled(true);
		firstTranslateAnimation.setFillAfter(true);
		firstTranslateAnimation.startNow();
		firstTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(android.view.animation.Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The tip becomes visible only once it has slid in, then the gift crossing starts.
				giftTip.setVisibility(View.VISIBLE);
				Log.d(tag, "firstTranslate end "  + Thread.currentThread().getId());

				giftViewTranslate();
			}
		});
	}
	private void secondTranslate(){
		Log.d(tag, "secondTranslate "  + Thread.currentThread().getId());
		// Slides from the layout position to one screen width left; without fill it would jump
		// back, so the end listener hides both views.
		Animation secondTranslate = new TranslateAnimation(
				0, 
				-dm.widthPixels, 
				0, 
				0	);
		secondTranslate.setDuration(1000);
		giftTip.setAnimation(secondTranslate);
		secondTranslate.setFillEnabled(false);
		secondTranslate.setFillAfter(false);
		secondTranslate.startNow();
		secondTranslate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(android.view.animation.Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				giftTip.setVisibility(View.INVISIBLE);
				giftViewImage.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void giftViewTranslate(){

		TranslateAnimation giftViewAnimation = null;
		// car moves right to left and plane left to right. rocket rises from the bottom edge until
		// the square view is fully above the top: on a 1080×1920 screen, y goes from 1920 to
		// -1080. Other ids use car's path.
		if("car".equals(giftId)){
			giftViewAnimation = new TranslateAnimation(
					dm.widthPixels, 
					-dm.widthPixels, 
					0, 
					0	);
		}else if("plane".equals(giftId)){
			giftViewAnimation = new TranslateAnimation(
					-dm.widthPixels, 
					dm.widthPixels, 
					0, 
					0	);
		}else if("rocket".equals(giftId)){
			giftViewAnimation = new TranslateAnimation(
					0, 
					0, 
					dm.heightPixels, 
					-dm.widthPixels	);
		}else{
			giftViewAnimation = new TranslateAnimation(
					dm.widthPixels, 
					-dm.widthPixels, 
					0, 
					0	);
		}


		if(giftViewAnimation != null){
			giftViewAnimation.setDuration(2500);
			giftViewImage.setAnimation(giftViewAnimation);
			giftViewAnimation.setFillEnabled(false);
			giftViewAnimation.setFillAfter(false);
			giftViewAnimation.startNow();
			giftViewAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(android.view.animation.Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					secondTranslate();
				}
			});
		}
	}
}
