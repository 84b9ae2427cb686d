/*
 * Main game activity that adds startup work to KanjiGoogleDownloadActivity. onCreate registers the
 * activity with jniBridge, initializes FGLConnector, starts Flurry when the manifest holds a
 * "dgkey1" value, and overlays a white full-screen layer showing the asset splash.jpg. The
 * lifecycle overrides forward to jniBridge and open or close the Flurry session.
 * removeSplashscreen, which jniBridge also exposes, fades the overlay out and then detaches it. A
 * non-null mFlurryApiKey is the one switch that enables every Flurry call.
 */
package com.dg.puzzlebrothers.mahjong;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.fgl.connector.FGLConnector;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.HashMap;

public class mahjong extends KanjiGoogleDownloadActivity
{
	private static final String CLASS_TAG = "FGL::mahjong";
	
	private String mFlurryApiKey = null;
	/**
	 * True only after the splash overlay was added successfully; removeSplashscreen clears it
	 * first, so a second call does nothing.
	 */
	boolean m_splashVisible;
	StretchyImageView m_splashImageView;
	RelativeLayout m_splashImageOuterLayout;
	
	/**
	 * ImageView whose measured width is the width the parent offers, scaled by mWeight, and whose
	 * height follows the image's aspect ratio.
	 */
	class StretchyImageView extends ImageView {
		private float mWeight = 1;
		public StretchyImageView(Context context) { super(context); }
		public StretchyImageView(Context context, AttributeSet attr) { super(context, attr); }
		public StretchyImageView(Context context, AttributeSet attr, int i) { super(context, attr, i); }
		public void setWeight(float weight) { mWeight = weight; }

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (getDrawable() == null) {
				// don't have a drawable yet
				return;
			}

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			// A missing or non-positive intrinsic size counts as 1, so the aspect ratio never
			// divides by zero.
			int w = getDrawable().getIntrinsicWidth() <= 0 ? 1
					: getDrawable().getIntrinsicWidth();
			int h = getDrawable().getIntrinsicHeight() <= 0 ? 1
					: getDrawable().getIntrinsicHeight();

			float desiredAspect = (float) w / h;

			// take into consideration padding
			int pleft = getPaddingLeft();
			int pright = getPaddingRight();
			int ptop = getPaddingTop();
			int pbottom = getPaddingBottom();
			
			int widthSize = (int) (getMeasuredWidth() * mWeight);

			// calculate using width
			int neww = widthSize;
			// The height spec is ignored. For example, a 1024x768 image (aspect 1.333) at width
			// 800 with no padding measures 800x600.
			int newh = ((int) ((neww - pleft - pright) / desiredAspect))
					+ ptop + pbottom;

			setMeasuredDimension(neww, newh);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		jniBridge.onCreate(this);
		
		FGLConnector.initialize(this);

		// initialize Flurry
		try
        {
	        ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Object keyObj = appInfo.metaData.get("dgkey1");
			// A missing key leaves keyObj null, so toString throws and the catch keeps Flurry
			// disabled; if init itself throws, the key is cleared as well.
			mFlurryApiKey = keyObj.toString();
			FlurryAgent.init(this, mFlurryApiKey);
		}
		catch( Exception e )
		{
			mFlurryApiKey = null;
		}

		{
			try
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				m_splashImageView = new StretchyImageView(this);
				m_splashImageView.setWeight(1.0f);
				m_splashImageView.setLayoutParams(layoutParams);
				
				Drawable drawable;
				// try-with-resources closes the asset stream once the drawable is decoded.
				try (InputStream assetIS = this.getAssets().open("splash.jpg"))
				{
					drawable = Drawable.createFromStream(assetIS, null);
				}
				// If the stream could not be decoded, drawable is null and this call throws, so no
				// overlay is added and m_splashVisible stays false.
				drawable.setFilterBitmap(true);
				m_splashImageView.setImageDrawable(drawable);
				m_splashImageView.setScaleType(ScaleType.FIT_CENTER);

				ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				m_splashImageOuterLayout = new RelativeLayout(this);
				m_splashImageOuterLayout.setLayoutParams(layoutParams);
				// Opaque white fills the area around the fit-centered splash image.
				m_splashImageOuterLayout.setBackgroundColor(0xFFFFFFFF);
				m_splashImageOuterLayout.addView(m_splashImageView, layoutParams);
				this.addContentView(m_splashImageOuterLayout, params);
				
				m_splashVisible = true;
			}
			catch( Exception e )
			{
				Log.e(CLASS_TAG, "exception adding splashscreen view: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The store is shut down before the activity's own teardown.
		jniBridge.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if( mFlurryApiKey != null )
		{
			Log.d(CLASS_TAG, "start Flurry session");
			FlurryAgent.onStartSession(this, mFlurryApiKey);
		}
		
		// view is not declared in this class; it comes from the superclass and is passed on to the
		// store.
		jniBridge.onStart(view);
	}
	
	@Override
	protected void onStop()
	{
		// The Flurry session ends before the store and the activity stop, the reverse of onStart,
		// where it begins after super.onStart.
		if( mFlurryApiKey != null )
		{
			Log.d(CLASS_TAG, "stop Flurry session");
			FlurryAgent.onEndSession(this);
		}
		
		jniBridge.onStop();
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		jniBridge.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		jniBridge.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
		return super.onKeyDown(keyCode, evt);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt)
	{
		return super.onKeyUp(keyCode, evt);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that the store did not claim reach the default handling.
        if( !jniBridge.onActivityResult( requestCode, resultCode, data ) ) {
		    super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public void logFlurryEvent(final String eventName, final HashMap<String,String> params)
	{
		// Without a Flurry key every event is dropped.
		if( mFlurryApiKey != null )
		{
			if( params != null )
			{
				FlurryAgent.logEvent(eventName, params);
			}
			else
			{
				FlurryAgent.logEvent(eventName);
			}
		}
	}
	
	public void removeSplashscreen()
	{
		if( m_splashVisible )
		{
			// Cleared before posting, so repeated calls during the fade start only one animation.
			m_splashVisible = false;
			runOnUiThread(new Runnable()
			{
	            public void run()
	            {
	            	if( m_splashImageOuterLayout != null && m_splashImageView != null )
	            	{
						AlphaAnimation animation = new AlphaAnimation(1.f, 0.f);
			            animation.setDuration(250);
						animation.setInterpolator(new LinearInterpolator());
						// fillAfter keeps the layer at zero alpha between the end of the fade and
						// its removal.
						animation.setFillAfter(true);
						AnimationListener listener = new AnimationListener()
			            {			            	
			                public void onAnimationStart(Animation animation) { }
			                public void onAnimationRepeat(Animation animation) { }
			                public void onAnimationEnd(Animation animation)
			                {
			            		// Removal is posted to run after the animation callback returns,
			            		// rather than inside it.
			            		new Handler().post(new Runnable()
			            		{
			            			public void run()
			            			{
			                			try
			                			{
			                				if( m_splashImageOuterLayout != null )
			                				{
			                					ViewGroup parent = (ViewGroup)m_splashImageOuterLayout.getParent();
													// A layer without a parent makes this throw; the
													// exception is logged and both fields stay set.
													parent.removeView(m_splashImageOuterLayout);
													m_splashImageOuterLayout = null;
													m_splashImageView = null;
			                				}
			                			}
			                			catch( Exception e )
			                			{
			                				Log.d("venicemystery", "exception in removeSplashscreen: " + e.toString());
			                				e.printStackTrace();
			                			}
			            			}
			            		});
			                }
						};
						animation.setAnimationListener(listener);
						m_splashImageOuterLayout.startAnimation(animation);
	            	}
	            }
			});
		}
	}
}
