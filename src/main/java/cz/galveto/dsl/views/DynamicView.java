package cz.galveto.dsl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cz.galveto.dsl.R;
import cz.galveto.dsl.tools.MyApplication;

public class DynamicView extends View {

	/** Download pointer/case angle */
	private float angle = 0;
	/** Upload pointer/case angle */
	private float uploadAngle = 0;
	/** Percentage value */
	private float percent = 0;
	
	/** Target download angle for animation */
	private float targetAngle = 0;
	/** Target upload angle for animation */
	private float targetUploadAngle = 0;
	/** Target percentage for animation */
	private float targetPercent = 0;
	
	/** Local clone of angle, used to only rebuild the rotated pointer when changed */
	private float lastAngle = -1;
	/** Local clone of uploadAngle, used to only rebuild the rotated pointer when changed */
	private float lastUploadAngle = -1;
	
	public ImageView refMeter;
	private Bitmap bmpPointer;
	private Bitmap bmpUploadPointer;
	private Bitmap transformedBmpPointer;
	private Bitmap transformedBmpUploadPointer;
	private float scale  = -1;
	private float meterCenterX = -1, meterCenterY = -1;
	private final Matrix m = new Matrix();
	
	long lastFrameTime = 0;
	
	/**
	 * Animates the value from the last rendered value to the target value, if 
	 * the value was just changed, it gradually slides that way.
	 */
	final Runnable animateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			/* Use exponential increments to slide - y=y0+(y1-y0)/x */
			angle = angle + (targetAngle - angle) / 20;
			uploadAngle = uploadAngle + (targetUploadAngle - uploadAngle) / 20;
			percent = percent + (targetPercent - percent) / 5;
			invalidate();
			
			/* Based on how long the last frame drawing took, determine a new delay to reach 25FPS */
			if(getHandler() != null)
			{
				getHandler().removeCallbacks(animateRunnable);
				// Delay is 40 ms (25 FPS) minus the time since the last frame, never below 0. For
				// example, 15 ms elapsed gives a 25 ms wait. Removing callbacks first keeps one
				// pending post.
				getHandler().postDelayed(animateRunnable, Math.max(40-(System.currentTimeMillis()-lastFrameTime),0));
				lastFrameTime = System.currentTimeMillis();
			}
			else
			{
				/* Detached: the loop stops, and animateValues may start it again */
				animating = false;
			}
		};
	};
	
	/** If the animation loop is already running */
	boolean animating = false;
	
	/** Determines if we have hardware acceleration enabled, we behave differently in this case */
	private boolean accelerated = false;
	
	public DynamicView(Context context) 
	{
		super(context);
		// isHardwareAccelerated needs API 11; older devices keep false and animate.
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			accelerated = isHardwareAccelerated();
		}
	}

	public DynamicView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			accelerated = isHardwareAccelerated();
		}
	}

	public DynamicView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			accelerated = isHardwareAccelerated();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Only an attached view knows whether its window is hardware accelerated.
		accelerated = isHardwareAccelerated();
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		// A negative scale means no draw has happened yet. refMeter must be set through
		// updateReference and measured before the first draw.
		if(scale < 0)
		{
			Drawable d = getResources().getDrawable(R.drawable.tachometr_velky);
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();
			
			// For example, a meter measured at 300 px with a 600 px drawable gives scale 0.5, so
			// the center is at 150.
			scale = (float)refMeter.getMeasuredWidth() / dWidth;
			meterCenterX = dWidth / 2f  * scale;
			meterCenterY = dHeight / 2f * scale;
			
			bmpPointer = BitmapFactory.decodeResource(getResources(),R.drawable.rucicka);
			bmpUploadPointer = BitmapFactory.decodeResource(getResources(),R.drawable.rucicka_upload);
		}
		
		// lastAngle starts at -1, so the first draw builds the bitmap. After that, createBitmap
		// runs only when the angle changes.
		if(angle != lastAngle)
		{
			m.reset();
            m.postScale(scale, scale);
			m.postRotate( angle, 0.5f, 0.5f );
			transformedBmpPointer = Bitmap.createBitmap(bmpPointer, 0, 0, bmpPointer.getWidth(), bmpPointer.getHeight(), m, true);
			lastAngle = angle;
		}
		
		// The rotated bitmap's bounds change size, so it is offset by half its own size to stay
		// centered.
		canvas.drawBitmap(transformedBmpPointer, (int)Math.ceil(meterCenterX - transformedBmpPointer.getWidth() / 2f) , (int)Math.floor(meterCenterY - transformedBmpPointer.getHeight() / 2f), null);
		
		if(uploadAngle != lastUploadAngle)
		{
			m.reset();
            m.postScale(scale, scale);
			m.postRotate( uploadAngle, 0.5f, 0.5f);
			transformedBmpUploadPointer = Bitmap.createBitmap(bmpUploadPointer, 0, 0, bmpUploadPointer.getWidth(), bmpUploadPointer.getHeight(), m, true);
			lastUploadAngle = uploadAngle;
		}
		
		canvas.drawBitmap(transformedBmpUploadPointer, (int)Math.ceil(meterCenterX - transformedBmpUploadPointer.getWidth() / 2f), (int)Math.floor(meterCenterY - transformedBmpUploadPointer.getHeight() / 2f), null);
		
		/* DEBUG */
		Paint p = new Paint();
		p.setColor(Color.RED);
		canvas.drawLine(0.5f, 0, 0.5f, 1, p);
		canvas.drawLine(0, 0.5f, 1, 0.5f, p);
	}
	
	public void updateReference(ImageView circleIV)
	{
		refMeter = circleIV;
	}
	
	public void refresh(float pointerAngle, float progress)
	{
		if(accelerated)
		{
			/* Hardware acceleration, no need to animate */
			if(MyApplication.currentMetric == MyApplication.SpeedMetric.UPLOAD)
			{
				uploadAngle = pointerAngle;
			}
			else
			{
				angle = pointerAngle;
			}
			
			percent = progress;
			
			invalidate();
		}
		else
		{
			/* Animate the values */
			if(MyApplication.currentMetric == MyApplication.SpeedMetric.UPLOAD)
			{
				animateTo(angle,pointerAngle,progress);
			}
			else
			{
				// Only the active metric's target changes. The other keeps its current rendered
				// value.
				animateTo(pointerAngle,uploadAngle,progress);
			}
		}
	}
	
	public void reset()
	{
		angle = MyApplication.MIN_ANGLE;
		uploadAngle = MyApplication.MIN_ANGLE;
		percent = 0;
		// Targets equal the current values, so a running loop holds still.
		targetAngle = angle;
		targetUploadAngle = uploadAngle;
		targetPercent = percent;
		
		/* Redraw with the reset values */
		invalidate();
	}
	
	public void animateTo(float angle, float uploadAngle, float percent)
	{
		this.targetAngle = angle;
		this.targetUploadAngle = uploadAngle;
		this.targetPercent = percent;
		animateValues();
	}
	
	private void animateValues()
	{
		/* Already animating, no need to request-fire another runnable */
		if(!animating && getHandler() != null) 
		{
			animating = true;
			getHandler().removeCallbacks(animateRunnable);
			getHandler().postDelayed(animateRunnable, 20);
		}
	}
}
