/*
 * Draws a one-axis intensity slider as an Android View and lets the user drag its thumb to set
 * intensityValue. The view is laid out horizontally when it is wider than tall, and vertically
 * otherwise. onSizeChanged derives all geometry from the view size. onDraw and onTouchEvent then
 * convert between values and pixels through the paired positionForValue and valueForPosition. When
 * maximumBound exceeds 1000, values from 0 to 1000 use most of the track and higher values are
 * squeezed into its last 27%. Drag values go to the parent if it implements
 * PowerSliderChangeListener, and tapping the attached labels opens a value entry dialog through an
 * ancestor BPointScheduleView.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.SimpleEditLightingFragment;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointScheduleView;
import com.evletia.mobius.utilities.ValueEntryDialog;

public class PowerSlider extends View
{
	/**
	 * DRAG is entered on ACTION_DOWN and left on ACTION_UP, after the final value has been
	 * reported.
	 */
	private enum State
	{
		IDLE, DRAG
	}
	
	/**
	 * The parent view is checked with instanceof and called directly. The second argument is the
	 * rounded intensityValue in slider units, not a percentage.
	 */
	public interface PowerSliderChangeListener
	{
		void dragSlider(M.VisualID id, double percentage);
		void dragSliderEnd(M.VisualID id, double percentage);
	}

	/**
	 * Passed as the first argument to ValueEntryDialog.create in enterIntensity.
	 */
	private static final String KEY_INTENSITY = "KEY_INTENSITY";

	public final double minimumBound = 0;
	/**
	 * Any value above 1000 switches the track to the split (hyperdrive) mapping.
	 */
	public double maximumBound = 2000;
	/**
	 * Touch input keeps this in [0, max(enforcedBound, 1000)] and rounds it to a whole number.
	 */
	public double intensityValue = 200;
	/**
	 * Caps drag values above 1000. With hyperdrive, it also sets how far the colored available
	 * band and hyper gradient are drawn.
	 */
	public double enforcedBound = 1000;
	public double maxPercentage = 100;
	
	/**
	 * The value drawn at the split point. positionForValue branches on the literal 1000, which
	 * equals this value.
	 */
	public final double hyperDivider = 1000.0;
	
	public M.VisualID color = M.VisualID.CoolWhite;
	public boolean isWide = false;

	private ControlLabels mLabels;
	
	/**
	 * Equals the cross-axis size of the view, so the thumb is a square as thick as the view.
	 */
	private int thumbSize = 0;
	/**
	 * Set to 4 dp. It is both the shadow radius and the inset of the thumb shape, so the shadow
	 * fits inside the view.
	 */
	private int thumbShadow = 0;
	
	private int trackStrokeSize = 0;
	private int trackOffset = 0;
	private int trackEndOffset = 0;
	/**
	 * The available band is a thin strip inside the track; this is its cross-axis offset inside
	 * the track, and availableStrokeWidth is its thickness.
	 */
	private int availableOffset = 0;
	private int availableStrokeWidth = 0;
	
	private int tickWidth = 0;
	/**
	 * The distance the thumb center travels: the main-axis length minus one trackEndOffset at each
	 * end.
	 */
	private int sliderSize = 0;

	private final RectF mRect;
	private final Paint mFillPaint;
	private final Paint mStrokePaint;
	private final Paint mShadowedFill;
	private final Paint mGradientFill;
	
	/**
	 * Both arrays are overwritten before each LinearGradient is built, so any gradient's colors
	 * come from the most recent writes.
	 */
	private final float[] mColorPositions = new float[]{0, 1};
	private final int[] mColorArray = new int[]{Color.RED, Color.BLUE};

	private LinearGradient mLinearGradient;

	private State mState = State.IDLE;

	private final int trackColor;
	private final int tickColor;

	private final float px;
	
	public PowerSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Resources r = getResources();

		// Pixels per dp; used to scale the shadow and the wide-track band width.
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, r.getDisplayMetrics());
		
		thumbShadow = (int)(px*4.0f);
		
		mRect = new RectF();
		
		mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setAntiAlias(true);

		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setAntiAlias(true);
		
		mShadowedFill = new Paint();
		mShadowedFill.setStyle(Paint.Style.FILL);
		mShadowedFill.setAntiAlias(true);
		// Renders in software so the shadow layer set on mShadowedFill in onDraw appears on the
		// filled thumb.
		setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowedFill);
		
		mGradientFill = new Paint();
		mGradientFill.setStyle(Paint.Style.FILL);
		mGradientFill.setAntiAlias(true);
		mLinearGradient = new LinearGradient(0, 0, 0, 0, mColorArray, mColorPositions, Shader.TileMode.REPEAT);

		trackColor = r.getColor(R.color.foreground10, null);
		tickColor = r.getColor(R.color.foreground30, null);

	}

	/**
	 * Set in onSizeChanged as h < w, so a square view is treated as vertical.
	 */
	private boolean landscape = false;
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Shadow radius is thumbShadow pixels with no offset, in semi-transparent black.
		mShadowedFill.setShadowLayer(thumbShadow, 0, 0, Color.argb(120, 0, 0, 0));
		
		if (landscape)
		{			
			// A narrow track is inset by half a thumb at each end and centered across the view; a
			// wide track fills the view. The translation is undone before drawing the thumb,
			// because positionForValue gives view coordinates.
			canvas.translate(isWide ? 0 : trackEndOffset, trackOffset);
			drawTrackWithSize(sliderSize + (isWide ? 2*trackEndOffset : 0), trackStrokeSize, canvas);

			canvas.translate(isWide ? 0 : -trackEndOffset, -trackOffset);
						
			float position = positionForValue(intensityValue);

			// positionForValue returns the thumb center, so half a thumb is subtracted to reach
			// its leading edge.
			canvas.translate(position - thumbSize/2.0f, 0);
			drawThumbWithSize(thumbSize, thumbSize, canvas);
			canvas.translate(-position + thumbSize/2.0f, 0);

		}
		else
		{
			canvas.translate(trackOffset, isWide ? 0 : trackEndOffset);
			drawTrackWithSize(trackStrokeSize, sliderSize + (isWide ? 2*trackEndOffset : 0), canvas);
			canvas.translate(-trackOffset, isWide ? 0 : -trackEndOffset);
			float position = positionForValue(intensityValue);

			canvas.translate(0, position - thumbSize/2.0f);
			drawThumbWithSize(thumbSize, thumbSize, canvas);
			canvas.translate(0, -position + thumbSize/2.0f);
		}

		if(mLabels != null)
		{
			// The label text is refreshed on every draw, so it follows drags without a separate
			// update call.
			mLabels.setLabel(color, LightPowerInfo.getPercentString(intensityValue, maximumBound, maxPercentage, "%d%%"));
		}
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		landscape = h < w;
		
		// Example, landscape 400x40 and not wide: thumbSize 40, trackEndOffset 20, trackStrokeSize
		// 10, sliderSize 360, hyperHeight 27*360/100 = 97 (integer division), trackOffset 15.
		if (landscape)
		{
			thumbSize = h;
			trackEndOffset = h/2;
			trackStrokeSize = isWide ? h : h/4;
			// The assignment inside the expression sets sliderSize first; hyperHeight is then 27%
			// of it.
			hyperHeight = (27*(sliderSize = (w - trackEndOffset*2)))/100;
			// 3h/8 centers an h/4-thick track: (h - h/4)/2 = 3h/8.
			trackOffset = isWide ? 0 : 3*h/8;
		}
		else
		{
			thumbSize = w;
			trackEndOffset = w/2;
			trackStrokeSize = isWide ? w : w/4;
			hyperHeight = (27*(sliderSize = (h - trackEndOffset*2)))/100;
			trackOffset = isWide ? 0 : 3*w/8;
		}
		
		if((isWide))
		{
			// A wide track gets a fixed 3 dp band centered across it. A narrow one gets a band a
			// quarter of the track's thickness, at 3/8 of it.
			availableStrokeWidth = (int)(3*px);
			availableOffset = (trackStrokeSize-availableStrokeWidth)/2;
		}
		else
		{
			availableStrokeWidth = trackStrokeSize/4;
			availableOffset = 3*(trackStrokeSize)/8;
		}
		
		tickWidth = thumbSize/4;
	}
	
	/**
	 * Pixels at the far end of the track reserved for values between hyperDivider and
	 * maximumBound.
	 */
	private int hyperHeight = 0;

	private final int hyperLightColor = Color.argb(0xFF, 0x56, 0x30, 0x92);
	private final int hyperColor = Color.argb(0xFF, 0x00, 0xAD, 0xEA);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the coordinate along the slider's axis matters.
		float position = landscape ? event.getX() : event.getY();

		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mState = State.DRAG;
		}
		
		if(mState == State.DRAG)
		{
			// The upper clamp never drops below 1000, so the range up to 1000 stays reachable even
			// when enforcedBound is lower. Example: enforcedBound 1500 and a drag to value 1800
			// yields 1500.
			intensityValue = Math.min(Math.max(valueForPosition(position), 0.0), Math.max(enforcedBound, 1000.0));
			intensityValue = (double)Math.round(intensityValue);

			if(getParent() instanceof PowerSliderChangeListener)
			{
				// ACTION_UP sends dragSliderEnd with the final value; every other action seen
				// while dragging, including ACTION_DOWN, sends dragSlider.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					((PowerSliderChangeListener) getParent()).dragSliderEnd(color, intensityValue);
				}
				else
				{
					((PowerSliderChangeListener) getParent()).dragSlider(color, intensityValue);
				}
			}
		}

		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			mState = State.IDLE;
		}

		invalidate();
		
		// Returning true for every event, including ACTION_DOWN, makes the view receive the later
		// MOVE and UP events.
		return true;
	}
	
	// With hyperdrive, values above hyperDivider map onto the last hyperHeight pixels of the track
	private float positionForValue(double val)
	{
		// Linear mapping. Landscape example with sliderSize 360, trackEndOffset 20 and
		// maximumBound 800: value 400 lands at 360*0.5+20 = 200.
		if(!hyperdriveEnabled())
		{
			if (landscape) {
				return (float)(sliderSize*((val - minimumBound)/(maximumBound - minimumBound))) + trackEndOffset;
			}
			else
			{
				// Vertically the axis is inverted, so higher values sit nearer the top:
				// maximumBound maps to trackEndOffset.
				return sliderSize -
						(float)(sliderSize*((val - minimumBound)/(maximumBound - minimumBound))) +
						trackEndOffset;
			}
		}
		else
		{
			// Example with maximumBound 2000, sliderSize 360 and hyperHeight 97: value 500 maps to
			// 263*0.5+20 = 151.5 in landscape, and value 1500 maps to 97*0.5+263+20 = 331.5.
			if(val < 1000)
			{
				if (landscape) {
					return (float) ((sliderSize - hyperHeight) * ((val - minimumBound) / (hyperDivider - minimumBound))) + trackEndOffset;
				}
				else
				{
					return sliderSize -
							(float) ((sliderSize - hyperHeight) * ((val - minimumBound) /(hyperDivider - minimumBound))) +
							trackEndOffset;
				}
			}
			else
			{
				if (landscape)
				{
					return (float) (hyperHeight * ((val - hyperDivider) / (maximumBound - hyperDivider)) + sliderSize - hyperHeight + trackEndOffset);
				}
				else
				{
					// Vertically, the hyper range occupies the top hyperHeight pixels below
					// trackEndOffset, with maximumBound at the very top.
					return (float) (hyperHeight -
							hyperHeight * ((val - hyperDivider) / (maximumBound - hyperDivider))) +
							trackEndOffset;
				}
			}
		}
	}
	
	/**
	 * The inverse of positionForValue with the same split. Positions outside the track give values
	 * outside the bounds, and onTouchEvent clamps them.
	 */
	private double valueForPosition(float pos)
	{
		if(!hyperdriveEnabled())
		{
			if (landscape) {
				return (((pos - trackEndOffset)*(maximumBound - minimumBound)/sliderSize) + minimumBound);
			}
			else
			{
				return (((pos-sliderSize - trackEndOffset)*-(maximumBound - minimumBound)/sliderSize) + minimumBound);

			}
		}
		else
		{
			// Selects the lower-value segment: left of the split point in landscape, or at or
			// below it vertically. Example: landscape position 151.5 gives (131.5)*1000/263 = 500.
			if((pos < (sliderSize-hyperHeight)+trackEndOffset) && landscape || (pos >= (hyperHeight)+trackEndOffset) && !landscape)
			{
				if (landscape)
				{
					return (((pos - trackEndOffset) * (hyperDivider - minimumBound) / (sliderSize - hyperHeight)) + minimumBound);
				}
				else
				{
					return (((pos-sliderSize - trackEndOffset)*-(hyperDivider - minimumBound)/(sliderSize - hyperHeight)) + minimumBound);

				}
			}
			else
			{
				if (landscape)
				{
					return (((pos + (hyperHeight) - sliderSize - trackEndOffset)*(maximumBound - hyperDivider)/hyperHeight) + hyperDivider);
				}
				else
				{
					return ((pos - (hyperHeight) - trackEndOffset)*-(maximumBound -hyperDivider)/hyperHeight) + hyperDivider ;
				}
			}
		}
	}

	private void drawTrackWithSize(float w, float h, Canvas canvas)
	{
		// The full background track, with ends rounded by half its thickness.
		mRect.set(0, 0, w, h);
		mFillPaint.setColor(trackColor);
		canvas.drawRoundRect(mRect, trackStrokeSize/2.0f, trackStrokeSize/2.0f, mFillPaint);
		
		// Location of min(enforcedBound, 1000). A narrow track was shifted by trackEndOffset
		// before this call, so that shift is removed to get track-local coordinates.
		float enforcedPosition = positionForValue(Math.min(enforcedBound, 1000.0)) - (isWide ? 0 : trackEndOffset);
		
		if(hyperdriveEnabled())
		{
			if(landscape)
			{
				if(isWide)
				{
					// Horizontally the band runs from the start to 2 px before the enforced
					// position. Vertically it runs from 2 px below it to the bottom end.
					mRect.set(trackEndOffset, availableOffset, enforcedPosition - 2, availableOffset + availableStrokeWidth);
				}
				else
				{
					mRect.set(availableOffset, availableOffset, enforcedPosition - 2, availableOffset + availableStrokeWidth);
				}
			}
			else
			{
				if(isWide)
				{
					mRect.set(availableOffset, enforcedPosition + 2, availableOffset + availableStrokeWidth, h - trackEndOffset);
				}
				else
				{
					mRect.set(availableOffset, enforcedPosition + 2, availableOffset + availableStrokeWidth, h - availableOffset);
				}
			}

			mFillPaint.setColor(UIColor.create(color.getColor()));
			canvas.drawRect(mRect, mFillPaint);

			// The part of the enforced range above 1000 gets a gradient band starting at the
			// split. Its length is capped at minPos, which is derived from the hyper segment
			// length.
			if (enforcedBound > 1000.0)
			{
				if (landscape)
				{
					mColorArray[0] = hyperLightColor;
					mColorArray[1] = hyperColor;

					if(isWide)
					{
						float enforcedPos = positionForValue(enforcedBound);
						float hyperDividerPos = positionForValue(hyperDivider);
						float minPos = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) + trackEndOffset;
						float rightPos = enforcedPos - hyperDividerPos;

						mRect.set(hyperDividerPos, availableOffset, hyperDividerPos + ((rightPos < minPos) ? rightPos : minPos), availableOffset + availableStrokeWidth);
						mLinearGradient = new LinearGradient(hyperDividerPos, availableOffset, hyperDividerPos + ((rightPos < minPos) ? rightPos : minPos), availableOffset + availableStrokeWidth, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
					}
					else
					{
						float enforcedPos =  positionForValue(enforcedBound) - trackEndOffset;
						float hyperDividerPos = positionForValue(hyperDivider) - trackEndOffset;
						float minPos = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) - availableOffset;
						float rightPos = enforcedPos - hyperDividerPos;

						mRect.set(hyperDividerPos,  availableOffset, hyperDividerPos + ((rightPos < minPos) ? rightPos : minPos), availableOffset + availableStrokeWidth);
						mLinearGradient = new LinearGradient(hyperDividerPos, availableOffset, hyperDividerPos + ((rightPos < minPos) ? rightPos : minPos), availableOffset + availableStrokeWidth, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
					}
				}
				else
				{
					// Colors are swapped vertically because the rectangle is drawn from the
					// enforced position down to the split point.
					mColorArray[0] = hyperColor;
					mColorArray[1] = hyperLightColor;

					if(isWide)
					{
						float enforcedPos = positionForValue(enforcedBound);
						float hyperDividerPos = positionForValue(hyperDivider);
						float minPos = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) + trackEndOffset;
						float rightPos = hyperDividerPos - enforcedPos;

						// Math.max(0, ...) keeps the rectangle height from going negative.
						mRect.set(availableOffset, enforcedPos, availableOffset + availableStrokeWidth, enforcedPos + Math.max(0, ((rightPos < minPos) ? rightPos : minPos)));
						mLinearGradient = new LinearGradient(availableOffset, enforcedPos, availableOffset + availableStrokeWidth, enforcedPos + Math.max(0, ((rightPos < minPos) ? rightPos : minPos)), mColorArray, mColorPositions, Shader.TileMode.REPEAT);

					}
					else
					{
						float enforcedPos =  positionForValue(enforcedBound) - trackEndOffset;
						float hyperDividerPos = positionForValue(hyperDivider) - trackEndOffset;
						float minPos = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) - availableOffset;
						float rightPos = hyperDividerPos - enforcedPos;

						mRect.set(availableOffset, availableOffset + enforcedPos, availableOffset + availableStrokeWidth, availableOffset + enforcedPos + Math.max(0, ((rightPos - availableOffset < minPos) ? (rightPos - availableOffset) : minPos)));
						mLinearGradient = new LinearGradient(availableOffset, enforcedPos + availableOffset, availableOffset + availableStrokeWidth, enforcedPos + availableOffset + Math.max(0, ((rightPos - availableOffset < minPos) ? (rightPos - availableOffset) : minPos)), mColorArray, mColorPositions, Shader.TileMode.REPEAT);
					}
				}

				mGradientFill.setShader(mLinearGradient);
				canvas.drawRect(mRect, mGradientFill);
			}

			// A narrow track gets a 2 px tick, tickWidth long, 5 px outside each side of the track
			// at the split point. In track-local coordinates that is sliderSize - hyperHeight
			// horizontally, or hyperHeight vertically.
			if(!isWide)
			{
				mFillPaint.setColor(tickColor);

				if (landscape)
				{
					mRect.set(sliderSize - hyperHeight - 2, -5 - tickWidth, (sliderSize - hyperHeight), -5 - tickWidth + tickWidth);
				}
				else
				{
					mRect.set(-5 - tickWidth, hyperHeight, -5, hyperHeight + 2);
				}

				canvas.drawRect(mRect, mFillPaint);

				if (landscape)
				{
					mRect.set(sliderSize - hyperHeight - 2, 5 + h, (sliderSize - hyperHeight), 5 + h + tickWidth);
				}
				else
				{
					mRect.set(5 + w, hyperHeight, tickWidth + 5 + w, hyperHeight + 2);
				}

				canvas.drawRect(mRect, mFillPaint);
			}
		}

		// The value fill runs from the track start to the thumb center on a narrow track, or to
		// the thumb's far edge on a wide one. Its ends are fully rounded, and the lighter color is
		// at the thumb end.
		float position = positionForValue(intensityValue);

		if (landscape)
		{
			mColorArray[0] = UIColor.create(color.getColor());
			mColorArray[1] = UIColor.create(color.getLightColor());

			mRect.set(0, 0, position + ((isWide) ? trackEndOffset : -trackEndOffset), h);
			mLinearGradient = new LinearGradient(0, 0,  position + ((isWide) ? trackEndOffset : -trackEndOffset), h, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
			mGradientFill.setShader(mLinearGradient);
			canvas.drawRoundRect(mRect, mRect.height(), mRect.height(), mGradientFill);
		}
		else
		{
			mColorArray[0] = UIColor.create(color.getLightColor());
			mColorArray[1] = UIColor.create(color.getColor());

			mRect.set(0, position - trackEndOffset, w, h);
			mLinearGradient = new LinearGradient(0, position - trackEndOffset , w, h, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
			mGradientFill.setShader(mLinearGradient);
			canvas.drawRoundRect(mRect, mRect.width(), mRect.width(), mGradientFill);
		}

	}

	private void drawThumbWithSize(float w, float h, Canvas canvas)
	{
		// A wide thumb is a translucent white ring. A narrow one is a shadowed disc with a colored
		// dot over its middle third.
		if(isWide)
		{
			mRect.set(thumbShadow, thumbShadow, w - thumbShadow, h - thumbShadow);
			mStrokePaint.setColor(Color.argb(0x88, 0xff, 0xff, 0xff));
			mStrokePaint.setStrokeWidth(thumbShadow/2.0f);
			canvas.drawRoundRect(mRect, mRect.width()/2, mRect.height()/2, mStrokePaint);
		}
		else
		{
			mRect.set(thumbShadow, thumbShadow, w - thumbShadow, h - thumbShadow);

			mShadowedFill.setColor(getResources().getColor(R.color.slider_thumb_color, null));

			canvas.drawRoundRect(mRect, mRect.width()/2, mRect.height()/2, mShadowedFill);

			// Example: w = 40 with thumbShadow 4 gives degree ≈ 14.67, so the dot spans about
			// 14.67 to 25.33.
			float degree = (w-thumbShadow*2)/3.0f + thumbShadow;

			mRect.set(degree, degree, w - degree, h - degree);

			mFillPaint.setColor(UIColor.create(color.getColor()));
			canvas.drawRoundRect(mRect, mRect.width()/2, mRect.height()/2, mFillPaint);
		}
	}

	/**
	 * labels must not be null, since it is dereferenced at once. A click opens the intensity entry
	 * dialog.
	 */
	public void setLabels(ControlLabels labels)
	{
		mLabels = labels;
		mLabels.setOnClickListener(view -> enterIntensity());
	}

	private void enterIntensity()
	{
		// The dialog only opens when the view sits exactly four parents below a BPointScheduleView
		// whose delegate is a SimpleEditLightingFragment; otherwise the click does nothing.
		if(getParent() != null && getParent().getParent() != null && getParent().getParent().getParent() != null && getParent().getParent().getParent().getParent() instanceof BPointScheduleView)
		{
			BPointScheduleView sheetChannelView = (BPointScheduleView) getParent().getParent().getParent().getParent();

			if(!(sheetChannelView.delegate instanceof SimpleEditLightingFragment))
			{
				return;
			}

			((SimpleEditLightingFragment)sheetChannelView.delegate)._tmpVisual = color;

			// The starting value is scaled by 10, matching the dialog's upper limit of
			// round(maxPercentage*10), which is 1000 for the default of 100.
			double percent = LightPowerInfo.getPercentValue(intensityValue, maximumBound, maxPercentage) * 10f;
			ValueEntryDialog vd = ValueEntryDialog.create(KEY_INTENSITY, getContext().getString(R.string.point_intensity), getContext().getString(color.getColorName()), "", (percent), 0, Math.round(maxPercentage * 10));
			vd.show(sheetChannelView.delegate.getFragment().getChildFragmentManager(), "intensity_dialog");
		}
	}

	private boolean hyperdriveEnabled()
	{
		// Strictly greater, so maximumBound 1000 still uses the linear mapping.
		return (maximumBound > 1000.0);
	}
	
	/**
	 * None of these setters calls invalidate, so the new value appears at the next draw.
	 */
	public void setEnforcedBound(double enforcedBound) {
		this.enforcedBound = enforcedBound;
	}

	public void setIntensityValue(double intensityValue) {
		this.intensityValue = intensityValue;
	}

	public void setMaxPercentage(double maxPercentage) {
		this.maxPercentage = maxPercentage;
	}
}
