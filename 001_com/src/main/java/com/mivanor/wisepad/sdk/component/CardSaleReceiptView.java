/*
 * Shows a card sale receipt, rendered as a bitmap, above a signature pad, with optional Clear and
 * Submit buttons below. Each constructor calls readAttributes, which copies the res-auto XML
 * attributes into fields and then builds the child tree: a base RelativeLayout with the receipt
 * container at the top at 90dp, the signature container between, and the button row at the bottom.
 * The inner ReceiptView and SignatureView read the outer fields (colors, stroke width,
 * responseData, currencyCode, mIsSgnatureRequired) when they size or draw, so values must be in
 * place before layout to show up. setCardSaleResponseData stores the sale and whether a signature
 * is required, which decides whether the pad shows a "signature" prompt and keeps strokes or shows
 * "pin verified ok". getSignature and getCardSaleSignatureData export the pad on white, the latter
 * scaled and JPEG-encoded.
 */
package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.util.BitmapScaler;
import com.mivanor.wisepad.sdk.util.SdkUtils;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CardSaleReceiptView extends RelativeLayout{
	
	/**
	 * Kept so the children can be built and Submit can show its toast.
	 */
	private Context context=null;
	/**
	 * Drawn by the base layout of the child tree. Outside edit mode readAttributes replaces the
	 * null with a copy of a rounded blue gradient, or with the component_background attribute.
	 */
	private Drawable componentBackground=null;
	
	private int receiptBackgroundColor=Color.WHITE;
	private int receiptForegroundColor=Color.BLACK;
	
	private int signatureBackgroundColor=Color.BLACK;
	private int signatureForegroundColor=Color.WHITE;
	private int signatureBorderColor=Color.BLACK;
	/**
	 * Pixels for 5dp; for example, density 2.0 gives 10. SignatureView copies it into its pen when
	 * constructed, and the export reads it again on each call.
	 */
	private float signatureStrokeWidth=5*getResources().getDisplayMetrics().density;
	/**
	 * Pixels for 15dp. It is set on the pad paint as a resting size, and the prompts replace it
	 * with fixed pixel sizes while they draw.
	 */
	private float signatureTextSize=15*getResources().getDisplayMetrics().density;
	
	private int actionBtnViewBackgroundColor=Color.WHITE;
	private Drawable actionBtnBackground=null;
	private int actionBtnForegroundColor=Color.WHITE;
	
	/**
	 * These three flags are read only while readAttributes builds the tree, so they must come from
	 * XML attributes to have any effect.
	 */
	private boolean actionBtnsEnabled=false;
	private boolean receiptVisible=true;
	private boolean signatureVisible=true;

	
	
	
	/**
	 * A fresh instance, so ReceiptView has an object to read before setCardSaleResponseData is
	 * called.
	 */
	private CardSaleResponseData responseData=new CardSaleResponseData();
	private OnClickCardSaleReceiptViewListener listener=null;
	private ReceiptView receiptView=null;
	private SignatureView signatureView=null;
	
	/**
	 * Decides which prompt the pad draws, whether finished strokes stay on the pad, whether Clear
	 * and clearSignature wipe it, and whether Submit demands a stroke.
	 */
	public boolean mIsSgnatureRequired = false;
	/**
	 * Placed in front of the amount. For example "INR." and an amount of 100.00 give " AMT: INR.
	 * 100.00". setCardSaleResponseData replaces it, null included, which then prints as "null".
	 */
	private String currencyCode = "INR.";
	
	
	/**
	 * Each constructor stores the context before readAttributes, because the child views are built
	 * from it.
	 */
	public CardSaleReceiptView(Context context) {
		super(context);
		this.context=context;
		readAttributes(null);
	}

	public CardSaleReceiptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		readAttributes(attrs);
	}

	public CardSaleReceiptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		readAttributes(attrs);
	}
	
	/**
	 * Reads the res-auto attributes and then builds the child views. Later setters other than
	 * setBackground only update fields; the children read them when they next size or draw, not
	 * at once.
	 */
	private void readAttributes(AttributeSet set) {
		// In the layout editor preview nothing is built, so the fields keep their initializer
		// values and the view has no children.
		if (isInEditMode()) {
			return;
		}
		
		listener=null;
		
		// One GradientDrawable state is shared by the component and the button background until an
		// attribute replaces either.
		GradientDrawable layoutBackground = new GradientDrawable();
		layoutBackground.setCornerRadius(8f);
		layoutBackground.setColor(Color.BLUE);
		actionBtnBackground=layoutBackground;
		componentBackground=copyDrawable(layoutBackground);
		if (set != null) {
			// Only attributes under the app's res-auto namespace return a value here. Others give
			// null and are skipped by the null check below.
			String nameSpace = "http://schemas.android.com/apk/res-auto";
			for (int i = 0; i < set.getAttributeCount(); i++) {
				String attributeName = set.getAttributeName(i);
				String attributeValue = set.getAttributeValue(nameSpace,
						attributeName);
				int attributeResourceId = set.getAttributeNameResource(i);

				// Nonzero only when the attribute is a resource reference such as @color/x. A
				// literal such as #FF0000 gives 0 and is parsed as text instead.
				attributeResourceId = set.getAttributeResourceValue(nameSpace,
						attributeName, 0);
				
				
				if(attributeValue!=null && attributeName!=null)
				{
					// Names are matched by lowercase prefix, so a name with extra trailing
					// characters still hits its branch.
					if (attributeName.toLowerCase().startsWith("component_background")) {

						if (attributeResourceId != 0) {
							componentBackground=getResources().getDrawable(attributeResourceId);
						} else {
							// Literal colors shorter than six characters, such as #FFF or "red",
							// are ignored and the default is kept. Longer text goes to
							// Color.parseColor, which throws IllegalArgumentException for an
							// unknown color, so "yellow" parses but "purple1" fails.
							if(attributeValue.length()>=6)
							{
								componentBackground= new ColorDrawable(Color.parseColor(attributeValue));
							}
							
						}
					}else if (attributeName.toLowerCase().startsWith("receipt_background_color")) {
						if (attributeResourceId != 0) {
							receiptBackgroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								receiptBackgroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("receipt_foreground_color")) {
						if (attributeResourceId != 0) {
							receiptForegroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								receiptForegroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("receipt_visibility")) {
						// Falls back to false when the attribute cannot be read as a boolean,
						// which hides the receipt.
						receiptVisible=set.getAttributeBooleanValue(nameSpace, "receipt_visibility", false);
					}else if (attributeName.toLowerCase().startsWith("signature_visibility")) {
						signatureVisible=set.getAttributeBooleanValue(nameSpace, "signature_visibility", false);
					}else if (attributeName.toLowerCase().startsWith("signature_background_color")) {
						if (attributeResourceId != 0) {
							signatureBackgroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								signatureBackgroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("signature_stroke_width")) {
						// A dimension, also through a reference, is resolved to pixels. A literal is
						// taken as raw pixels, not dp. Float.parseFloat throws
						// NumberFormatException on non-numeric text.
						TypedArray strokeArray = context.obtainStyledAttributes(set, new int[] { set.getAttributeNameResource(i) });
						TypedValue strokeValue = strokeArray.peekValue(0);
						if (strokeValue != null && strokeValue.type == TypedValue.TYPE_DIMENSION) {
							signatureStrokeWidth = strokeArray.getDimension(0, signatureStrokeWidth);
						} else {
							signatureStrokeWidth=Float.parseFloat(attributeValue);
						}
						strokeArray.recycle();
					}else if (attributeName.toLowerCase().startsWith("signature_foreground_color")) {
						if (attributeResourceId != 0) {
							signatureForegroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								signatureForegroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("signature_border_color")) {
						if (attributeResourceId != 0) {
							signatureBorderColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								signatureBorderColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("actionbuttons_view_background")) {
						if (attributeResourceId != 0) {
							actionBtnViewBackgroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								actionBtnViewBackgroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("actionbuttons_background")) {
						// Once this is replaced, Clear and Submit no longer use the gradient built
						// above.
						if (attributeResourceId != 0) {
							actionBtnBackground=getResources().getDrawable(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								actionBtnBackground=new ColorDrawable(Color.parseColor(attributeValue));
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("actionbuttons_foreground_color")) {
						if (attributeResourceId != 0) {
							actionBtnForegroundColor=getResources().getInteger(attributeResourceId);
						} else {
							if(attributeValue.length()>=6)
							{
								actionBtnForegroundColor=Color.parseColor(attributeValue);
							}							
						}
					}else if (attributeName.toLowerCase().startsWith("actionbuttons_enable")) {
						// A boolean resource reference is looked up, and a literal is read directly.
						actionBtnsEnabled=attributeResourceId!=0 ? getResources().getBoolean(attributeResourceId)
								: set.getAttributeBooleanValue(i, false);
					}
					
					
				}
				
				
			}
		}
		
		
		
		RelativeLayout.LayoutParams layoutParam=null;
		LinearLayout.LayoutParams buttonParams=null;
		
		// Each dp size becomes pixels, and the +0.5f rounds before truncation. For example,
		// density 1.5 gives a 135px receipt height, 30px text, and 3px padding and margin
		// (2*1.5+0.5 = 3.5, truncated to 3).
		final float scale = getContext().getResources().getDisplayMetrics().density;
		int receiptViewHeight = (int) (90 * scale + 0.5f);
		int textSize=(int) (20 * scale + 0.5f);
		int receiptContainerId=0;
		int buttonPadding=(int) (2 * scale + 0.5f);
		int buttonMargin=(int) (2 * scale + 0.5f);
		int signatureContainerId=0;
		
		RelativeLayout layout=new RelativeLayout(context);
		
		// View.setBackground exists only from API 16 (JELLY_BEAN). Older devices use the
		// deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
		{
			layout.setBackgroundDrawable(componentBackground);

		}else
		{
			layout.setBackground(componentBackground);
		}
		
		RelativeLayout receiptContainer = null;
		
		
		// receiptView stays null when the receipt is hidden, which is why setCardSaleResponseData
		// checks it for null.
		if(receiptVisible)
		{
			
			receiptView=new ReceiptView(context);
			
			receiptContainer=new RelativeLayout(context);			
			receiptContainerId=SdkUtils.createViewId();
			receiptContainer.setId(receiptContainerId);
			layoutParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			receiptContainer.addView(receiptView,layoutParam);
		}
		
		RelativeLayout signatureContainer=null;
		

		if(signatureVisible)
		{
			
			// Built after the attributes are parsed, so the pen takes the signature_stroke_width
			// value.
			signatureView=new SignatureView(context,null);
			

			signatureContainer=new RelativeLayout(context);
			
			
			
			signatureContainerId=SdkUtils.createViewId();
			signatureContainer.setId(signatureContainerId);
			layoutParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			signatureContainer.addView(signatureView,layoutParam);
		}
		
		// Always created, but it gets an id and is added only when the buttons are enabled, and
		// the ABOVE rule refers to it only then.
		LinearLayout componentButtonsView=new LinearLayout(context);
		
		if(actionBtnsEnabled)
		{
			componentButtonsView.setId(SdkUtils.createViewId());
			componentButtonsView.setOrientation(LinearLayout.HORIZONTAL);
			componentButtonsView.setGravity(Gravity.CENTER_HORIZONTAL);
			componentButtonsView.setPadding(0, buttonPadding, 0, buttonPadding);
			
			// Buttons wrap their text in width and fill the row height, with 2dp margins. The row
			// centers them horizontally.
			buttonParams=new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			buttonParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
			

			Button clearButton=new Button(context);
			
			clearButton.setBackgroundColor(receiptBackgroundColor);
			clearButton.setTextColor(actionBtnForegroundColor);
			// The size is already in pixels. COMPLEX_UNIT_PX stops the default sp unit from
			// scaling it a second time.
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			clearButton.setText("Clear");
			clearButton.setGravity(Gravity.CENTER);
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			{
				clearButton.setBackgroundDrawable(actionBtnBackground);

			}else
			{
				clearButton.setBackground(actionBtnBackground);			
			}
			
			clearButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					
				
					// onClickClear is posted, so it runs after this method returns, when the pad
					// has already been wiped below.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (null != listener) {
								listener.onClickClear(v);
							}							
						}
					});
					
					
					// The pad is wiped only when a signature is required; otherwise the "pin
					// verified ok" text stays. Without a pad there is nothing to wipe.
					if(mIsSgnatureRequired && signatureView != null)
					{
						signatureView.clearCanvas();
					}					
						
				}

			});



			Button submitButton=new Button(context);
			
			submitButton.setBackgroundColor(receiptBackgroundColor);
			submitButton.setTextColor(actionBtnForegroundColor);
			submitButton.setTextSize(textSize);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			submitButton.setText("Submit");
			submitButton.setGravity(Gravity.CENTER);
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			{
				// Submit gets its own Drawable built from the constant state, because one Drawable
				// object keeps only one set of bounds and one callback. Clear uses the field's own
				// instance.
				submitButton.setBackgroundDrawable(copyDrawable(actionBtnBackground));

			}else
			{
				submitButton.setBackground(copyDrawable(actionBtnBackground));			
			}
			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					
					if(mIsSgnatureRequired && signatureView != null)
					{
						// Submit is refused until a stroke has at least started; signatureDrawn
						// becomes true on ACTION_DOWN, so a single tap satisfies it. Without a
						// pad it is forwarded at once.
						if(!signatureView.signatureDrawn)
						{
							// A refused submit shows only a toast and never reaches the listener.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context,"please sign receipt to proceed", Toast.LENGTH_SHORT).show();	
								}
							});
							
							
							return;			
						}						
					}
					
					
					// With no listener set, the submit is dropped without any effect.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (null != listener) {
								listener.onClickSubmit(v);
							}							
						}
					});
					
					
						
				}

			});

			componentButtonsView.addView(clearButton, buttonParams);
			componentButtonsView.addView(submitButton, buttonParams);
			
		}
		
		
		// The signature container fills the base layout, kept below the receipt and above the
		// button row when those are present. Without those rules it covers the whole area.
		layoutParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		if(receiptVisible)
		{
			layoutParam.addRule(RelativeLayout.BELOW, receiptContainer.getId());			
		}
		if(actionBtnsEnabled)
		{
			layoutParam.addRule(RelativeLayout.ABOVE, componentButtonsView.getId());			
		}		
			
		
		RelativeLayout.LayoutParams buttonLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		
		if(receiptVisible)
		{
			// The receipt container sits at the base layout's top-left with the fixed
			// receiptViewHeight. Its id anchors the BELOW rule.
			layout.addView(receiptContainer, LayoutParams.MATCH_PARENT, receiptViewHeight);
		}
		if(signatureVisible)
		{
			layout.addView(signatureContainer,layoutParam);
		}
		
		if(actionBtnsEnabled)
		{
			layout.addView(componentButtonsView,buttonLayoutParams);		
		}
		
		// The base layout is the first child, which setBackground relies on through getChildAt(0).
		addView(layout);

		
		
	}
	
	/**
	 * Gives a new Drawable that shares the source's constant state but has its own bounds and
	 * callback. When there is no constant state it returns the same instance. The argument must be
	 * non-null.
	 */
	private Drawable copyDrawable(Drawable aDrawable) {
		Drawable.ConstantState state = aDrawable.getConstantState();
		return state != null ? state.newDrawable() : aDrawable;
	}

	/**
	 * Can be set or replaced at any time, because each posted click reads the field when it runs.
	 * Null silences the clicks.
	 */
	public void setOnClickCardSaleReceiptViewListener(
			OnClickCardSaleReceiptViewListener aOnClickCardSaleReceiptViewListener) {
		listener = aOnClickCardSaleReceiptViewListener;	
	}
	
	
	/**
	 * A null argument is ignored and leaves the previous data and currency in place. The receipt
	 * text is rendered into a bitmap in ReceiptView.onSizeChanged, which reads these fields; once
	 * the receipt has a size, it is rendered again here.
	 */
	public void setCardSaleResponseData(CardSaleResponseData aCardSaleResponseData, String aCurrenyCode) {
		if (null != aCardSaleResponseData) {
			responseData = aCardSaleResponseData;
			currencyCode = aCurrenyCode;
			// The pad reads this flag in initBitmap only when it is sized, so an already-sized pad
			// keeps the prompt chosen then. Clear, Submit and clearSignature read it on each call.
			mIsSgnatureRequired = responseData.isSignatureRequired();
			// A width or height of 0 means the receipt has not been laid out yet, and its first
			// onSizeChanged will render the new data then. Otherwise the bitmap is rebuilt by
			// calling onSizeChanged with old and new sizes equal.
			if (receiptView != null && receiptView.getWidth() > 0 && receiptView.getHeight() > 0) {
				receiptView.onSizeChanged(receiptView.getWidth(), receiptView.getHeight(),
						receiptView.getWidth(), receiptView.getHeight());
				receiptView.invalidate();
			}
			invalidate();
			
		}
	}
	
	/**
	 * Needs the signature pad to exist. Returns true from the first ACTION_DOWN until clearCanvas.
	 */
	public boolean isSignatureDrawn() {
		return signatureView.signatureDrawn;
	}
	
	/**
	 * When no signature is required, the pad keeps its "pin verified ok" text and the call does
	 * nothing. Needs the pad to exist and to have been sized.
	 */
	public void clearSignature()
	{
		
		if(mIsSgnatureRequired)
		{
			signatureView.clearCanvas();
		}
	}
	
	/**
	 * Returns a new bitmap on each call, built from the recorded strokes on white. The pad must
	 * already be sized, because the copy uses its bitmap dimensions.
	 */
	public Bitmap getSignature()
	{
		return signatureView.getSignatureBitmapInversed();
	}
	
	
	/**
	 * Does not call the superclass, so the drawable appears only through the base layout child and
	 * never as this view's own background.
	 */
	@Override
	public void setBackground(Drawable background) {
		componentBackground=background;
		// Once built, the base layout of the child tree shows it at once.
		if (getChildCount() > 0) {
			getChildAt(0).setBackground(background);
		}
		invalidate();
		requestLayout();		
	}
	
	public Drawable getBackgroundColor() {
		return componentBackground;
	}
	
	/**
	 * Read when ReceiptView rebuilds its bitmap, so the change shows after the next resize or
	 * setCardSaleResponseData. Buttons took it only when they were built.
	 */
	public void setReceiptBackGroundColor(int aReceiptBackGroundColor) {
		receiptBackgroundColor=aReceiptBackGroundColor;
		invalidate();
	}
	
	public int  getReceiptBackGroundColor() {
		return  receiptBackgroundColor;
	}
	
	
	
	/**
	 * ReceiptView's paint copied this color in its constructor, so a later change does not reach
	 * the receipt text.
	 */
	public void setReceiptForeGroundColor(int aReceiptForeGroundColor) {
		receiptForegroundColor=aReceiptForeGroundColor;
		invalidate();
	}
	
	public int  getReceiptForeGroundColor() {
		return  receiptForegroundColor;
	}
	
	/**
	 * Used by initBitmap, clearCanvas and redrawBorder, so the pad shows it on the next resize or
	 * clear, or when the first stroke of a required signature starts.
	 */
	public void setSignatureBackGroundColor(int aSignatureBackGroundColor) {
		signatureBackgroundColor=aSignatureBackGroundColor;
		invalidate();
	}
	
	public int  getSignatureBackGroundColor() {
		return  signatureBackgroundColor;
	}
	
	/**
	 * Colors the pad prompt on the next resize or clear, and the "signature" text in the export.
	 */
	public void setSignatureForeGroundColor(int aReceiptForeGroundColor) {
		signatureForegroundColor=aReceiptForeGroundColor;
		invalidate();
	}
	
	public int  getSignatureForeGroundColor() {
		return  signatureForegroundColor;
	}
	
	/**
	 * The on-screen pen keeps the width it had when constructed. Only strokes redrawn by the
	 * export use the new value.
	 */
	public void setSignatureStrokeWidth(float aSignatureStrokeWidth) {
		signatureStrokeWidth=aSignatureStrokeWidth;
		invalidate();
	}
	
	public float  getSignatureStrokeWidth() {
		return  signatureStrokeWidth;
	}
	
	
	public void setActionBtnViewBackGroundColor(int aActionBtnViewBackGroundColor) {
		actionBtnViewBackgroundColor=aActionBtnViewBackGroundColor;
		invalidate();
	}
	
	public int  getActionBtnViewBackGroundColor() {
		return  actionBtnViewBackgroundColor;
	}
	
	/**
	 * The buttons keep the drawables they got when the tree was built, so this changes only the
	 * value returned by the getter.
	 */
	public void setActionBtnBackGround(Drawable aActionBtnBackGround) {
		actionBtnBackground=aActionBtnBackGround;
		invalidate();
	}
	
	public Drawable  getActionBtnBackGround() {
		return  actionBtnBackground;
	}
	
	public void setActionBtnForeGroundColor(int aActionBtnForeGroundColor) {
		actionBtnForegroundColor=aActionBtnForeGroundColor;
		invalidate();
	}
	
	public float  getActionBtnForeGroundColor() {
		return  actionBtnForegroundColor;
	}
	
	/**
	 * Needs the pad to exist and to have been sized.
	 */
	public byte[] getCardSaleSignatureData() {
		Bitmap signatureBitmap = signatureView.getSignatureBitmapInversed();
		// Fit the signature into a 400x120 image and encode it as JPEG
		Bitmap scaledBitmap = BitmapScaler.scale(signatureBitmap, 400, 120, BitmapScaler.ScaleMode.FIT);
		// This local bitmap is the fresh export copy, not the pad's own bitmap, so recycling it
		// after scaling leaves the pad intact.
		signatureBitmap.recycle();
		// JPEG quality on its 0–100 scale. JPEG keeps no alpha, which this image does not need,
		// because the export is drawn on opaque white.
		int quality = 80;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		return stream.toByteArray();
	}
	
	
	
	/**
	 * Keeps finished strokes in an offscreen bitmap together with a border and a prompt. onDraw
	 * shows that bitmap plus the stroke in progress. A touch runs startStroke on down,
	 * continueStroke on each move and endStroke on up.
	 */
	protected class SignatureView extends View {
		/**
		 * Copies of each finished stroke. The export redraws them in black, so it does not depend
		 * on the pad's colors.
		 */
		private ArrayList<Path> paths=null;
		
		public Paint penPaint;
		
		private Path currentPath;
		/**
		 * hasDrawn turns true on any move. signatureDrawn turns true on each down and is reset
		 * only by clearCanvas, and it is the one Submit checks.
		 */
		public boolean hasDrawn=false;	
		public boolean signatureDrawn=false;

		/**
		 * The last point added to the curve. Moves below the threshold leave it unchanged, so
		 * small jitters pile up until one axis reaches 4px.
		 */
		private float lastX;
		private float lastY;

		/**
		 * canvasPaint, signatureBitmap and bitmapCanvas are created by initBitmap at the first
		 * nonzero size. onDraw, clearCanvas, redrawBorder and the export need that layout to have
		 * happened.
		 */
		private Paint canvasPaint;
		public Bitmap signatureBitmap;
		private Canvas bitmapCanvas;
		
		
		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);

			setFocusable(true);
			setFocusableInTouchMode(true);
			paths=new ArrayList<Path>();;

			// Setup the paint brush
			penPaint = new Paint();
			penPaint.setAntiAlias(true);
			penPaint.setDither(true);

			penPaint.setStyle(Paint.Style.STROKE);
			penPaint.setStrokeJoin(Paint.Join.ROUND);
			penPaint.setStrokeCap(Paint.Cap.ROUND);
			// The on-screen pen has a fixed color, not signatureForegroundColor, and the export
			// draws strokes in black.
			penPaint.setColor(Color.parseColor("#606062"));
			penPaint.setStrokeWidth(signatureStrokeWidth);

			// Create a drawing object
			currentPath = new Path();
		}
		
		@Override
		protected void onSizeChanged(int width, int height, int oldW, int oldH) {
			super.onSizeChanged(width, height, oldW, oldH);
			// Create a canvas of this size
			if (0 == width || 0 == height) {
				// Bitmap.createBitmap throws IllegalArgumentException for a zero dimension, so a
				// collapsed view keeps its previous bitmap.
				return;
			}

			// Each resize makes a new bitmap. Strokes drawn into the old one are not copied,
			// though paths still holds them for the export.
			initBitmap(width, height);
		}	
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Draws the finished strokes bitmap and then the stroke in progress
			canvas.drawBitmap(signatureBitmap, 0, 0, canvasPaint);
			canvas.drawPath(currentPath, penPaint);
		}
		
		private void initBitmap(int width, int height) {
			
			canvasPaint = new Paint(Paint.DITHER_FLAG);
			signatureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(signatureBitmap);
			bitmapCanvas.drawColor(signatureBackgroundColor);
			canvasPaint.setTextSize(signatureTextSize);
			canvasPaint.setAntiAlias(true);
			
			Paint borderPaint = new Paint();
			borderPaint.setColor(signatureBorderColor);
			borderPaint.setStrokeWidth(2);
			borderPaint.setStyle(Paint.Style.STROKE);
			
			canvasPaint.setColor(signatureBorderColor);
			// Four 1-pixel rectangles form the border. On a 600x200 pad they are (0,0)-(600,1),
			// (0,0)-(1,200), (0,199)-(600,200) and (599,0)-(600,200).
			bitmapCanvas.drawRect(0, 0, bitmapCanvas.getWidth(), 1, canvasPaint);
			bitmapCanvas.drawRect(0, 0, 1,  bitmapCanvas.getHeight(), canvasPaint);
			bitmapCanvas.drawRect(0,  bitmapCanvas.getHeight()-1,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
			bitmapCanvas.drawRect( bitmapCanvas.getWidth()-1, 0,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
			
			// With no signature required, the pad only confirms the PIN: it shows the message, and
			// endStroke never keeps strokes on it.
			if(!mIsSgnatureRequired)
			{
				bitmapCanvas.save();
				
				// The text size is in raw pixels, chosen by width. A width of 400px or less gets
				// 30, wider gets 60. The "signature" prompt uses 25 and 40.
				if(bitmapCanvas.getWidth() <= 400) {
					canvasPaint.setTextSize(30);
				} else {
					canvasPaint.setTextSize(60);
				}
				Rect bounds = new Rect();
				canvasPaint.setColor(signatureForegroundColor);
				canvasPaint.getTextBounds("pin verified ok", 0, "pin verified ok".length(), bounds);
				borderPaint.setColor(signatureForegroundColor);
				
				
				
				String text="pin verified ok";
				
				
				Rect rect = new Rect(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
				borderPaint.setColor(signatureForegroundColor);
				 RectF bounds2=new RectF(rect);

				bounds2.right = canvasPaint.measureText(text, 0, text.length());

				// Get the height that would have been used.
				bounds2.bottom = canvasPaint.descent() - canvasPaint.ascent();

				// Align the RectF to the center.
				bounds2.left += (rect.width() - bounds2.right) / 2.0f;
				bounds2.top += (rect.height() - bounds2.bottom) / 2.0f;

				// Worked example: pad 600x200, text width 240, descent-ascent 70. left =
				// (600-240)/2 = 180, top = (200-70)/2 = 65, and the baseline is top minus ascent,
				// 65+56 = 121 for an ascent of -56.
				bitmapCanvas.drawText(text, bounds2.left, bounds2.top
					- canvasPaint.ascent(), canvasPaint);
				
				
				
				bitmapCanvas.save();				
				// Resets the paint to the resting size after the prompt is drawn.
				canvasPaint.setTextSize(signatureTextSize);
				bitmapCanvas.save();
				
			}else
			{
				bitmapCanvas.save();
				
				if(bitmapCanvas.getWidth() <= 400) {
					canvasPaint.setTextSize(25);
				} else {
					canvasPaint.setTextSize(40);
				}
				Rect bounds = new Rect();
				canvasPaint.setColor(signatureForegroundColor);
				canvasPaint.getTextBounds("signature", 0, "signature".length(), bounds);
				borderPaint.setColor(signatureForegroundColor);
				
				
				
				String text="signature";
				
				
				Rect rect = new Rect(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
				borderPaint.setColor(signatureForegroundColor);
				 RectF bounds2=new RectF(rect);

				bounds2.right = canvasPaint.measureText(text, 0, text.length());

				// Get the height that would have been used.
				bounds2.bottom = canvasPaint.descent() - canvasPaint.ascent();

				// Align the RectF to the center.
				bounds2.left += (rect.width() - bounds2.right) / 2.0f;
				bounds2.top += (rect.height() - bounds2.bottom) / 2.0f;

				bitmapCanvas.drawText(text, bounds2.left, bounds2.top
					- canvasPaint.ascent(), canvasPaint);
				
				
				
				bitmapCanvas.save();				
				canvasPaint.setTextSize(signatureTextSize);
				bitmapCanvas.save();
			}
		}
		

		/**
		 * Builds a separate bitmap the size of the pad: opaque white, a border rectangle in
		 * signatureBorderColor, and the same prompt. Only when a signature is required are the
		 * finished strokes from paths drawn over it, so a stroke still in progress is left out.
		 */
		protected Bitmap getSignatureBitmapInversed() {
			Bitmap inversedBitmap = Bitmap.createBitmap(signatureBitmap.getWidth(), signatureBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas inversedCanvas = new Canvas(inversedBitmap);
			inversedCanvas.drawColor(0xFFFFFFFF);

			Paint inversedPenPaint = new Paint();
			inversedPenPaint.setAntiAlias(true);
			inversedPenPaint.setDither(true);
			inversedPenPaint.setStyle(Paint.Style.FILL);
			inversedPenPaint.setColor(0xFFFFFFFF);
			inversedCanvas.drawRect(0, 0, inversedCanvas.getWidth(), inversedCanvas.getHeight(), inversedPenPaint);
			inversedPenPaint.setStyle(Paint.Style.STROKE);
			inversedPenPaint.setColor(signatureBorderColor);
			// A stroked rectangle inset from the edges, so the border line stays inside the
			// bitmap.
			inversedCanvas.drawRect(1, 2, inversedCanvas.getWidth()-1, inversedCanvas.getHeight()-1, inversedPenPaint);
				
			Paint inversedCanvasPaint = new Paint(Paint.DITHER_FLAG);
			inversedCanvasPaint.setAntiAlias(true);
			// This branch draws only the message, in the paint's default black, with no strokes.
			if(!mIsSgnatureRequired)
			{
				inversedCanvas.save();
				
				if(inversedCanvas.getWidth() <= 400) {
					inversedCanvasPaint.setTextSize(30);
				} else {
					inversedCanvasPaint.setTextSize(60);
				}
				Rect bounds = new Rect();
				inversedCanvasPaint.getTextBounds("pin verified ok", 0, "pin verified ok".length(), bounds);
				
				
				
				String text="pin verified ok";
				
				
				Rect rect = new Rect(0, 0, inversedCanvas.getWidth(), inversedCanvas.getHeight());
				 RectF bounds2=new RectF(rect);

				bounds2.right = inversedCanvasPaint.measureText(text, 0, text.length());

				// Get the height that would have been used.
				bounds2.bottom = inversedCanvasPaint.descent() - inversedCanvasPaint.ascent();

				// Align the RectF to the center.
				bounds2.left += (rect.width() - bounds2.right) / 2.0f;
				bounds2.top += (rect.height() - bounds2.bottom) / 2.0f;

				inversedCanvas.drawText(text, bounds2.left, bounds2.top
					- inversedCanvasPaint.ascent(), inversedCanvasPaint);
				
				
				
				inversedCanvas.save();				
				inversedCanvasPaint.setTextSize(signatureTextSize);
				inversedCanvas.save();
				
			}else
			{
				inversedCanvas.save();
				
				if(bitmapCanvas.getWidth() <= 400) {
					canvasPaint.setTextSize(25);
				} else {
					canvasPaint.setTextSize(40);
				}
				Rect bounds = new Rect();
				inversedCanvasPaint.setColor(signatureForegroundColor);
				inversedCanvasPaint.getTextBounds("signature", 0, "signature".length(), bounds);
				
				
				
				String text="signature";
				
				
				Rect rect = new Rect(0, 0, inversedCanvas.getWidth(), inversedCanvas.getHeight());
				 RectF bounds2=new RectF(rect);

				bounds2.right = inversedCanvasPaint.measureText(text, 0, text.length());

				// Get the height that would have been used.
				bounds2.bottom = inversedCanvasPaint.descent() - inversedCanvasPaint.ascent();

				// Align the RectF to the center.
				bounds2.left += (rect.width() - bounds2.right) / 2.0f;
				bounds2.top += (rect.height() - bounds2.bottom) / 2.0f;

				inversedCanvas.drawText(text, bounds2.left, bounds2.top
					- inversedCanvasPaint.ascent(), inversedCanvasPaint);
				
				
				
				inversedCanvas.save();				
				inversedCanvasPaint.setTextSize(signatureTextSize);
				inversedCanvas.save();

				Paint inversedCurrentPenPaint =new Paint();
				inversedCurrentPenPaint.setAntiAlias(true);
				inversedCurrentPenPaint.setDither(true);

				inversedCurrentPenPaint.setStyle(Paint.Style.STROKE);
				inversedCurrentPenPaint.setStrokeJoin(Paint.Join.ROUND);
				inversedCurrentPenPaint.setStrokeCap(Paint.Cap.ROUND);
				inversedCurrentPenPaint.setColor(Color.BLACK);
				// Uses the current signatureStrokeWidth, which can differ from the width the
				// on-screen pen captured.
				inversedCurrentPenPaint.setStrokeWidth(signatureStrokeWidth);
				
				for(int j=0;j<paths.size();j++)
				{
					inversedCanvas.drawPath(paths.get(j), inversedCurrentPenPaint);
				}
				
			}
			
			
			
			return inversedBitmap;								
		}	

		/**
		 * redrawBorder runs before signatureDrawn is set, because it wipes the prompt only while
		 * signatureDrawn is still false. Reversing the order would leave the prompt under the
		 * first stroke.
		 */
		private void startStroke(float x, float y) {

			redrawBorder();
			
			signatureDrawn=true;
			currentPath.reset();
			currentPath.moveTo(x, y);
			lastX = x;
			lastY = y;
		}

		/**
		 * Example: from (100,50), a move to (102,53) adds nothing. A move to (104,51) adds a curve
		 * with control point (100,50) ending at the midpoint (102,50.5), then stores (104,51).
		 */
		private void continueStroke(float x, float y) {
			float dX = Math.abs(x - lastX);
			float dY = Math.abs(y - lastY);
			// Need to make the movement at least 4.
			if (dX >= 4 || dY >= 4) {
				// Quadratic curves smooth the signature
				currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
		}

		private void endStroke() {
			// Draw the finished Path to the Canvas
			// not the View.
			currentPath.lineTo(lastX, lastY);
			// On a PIN-verified pad the stroke is not kept in the bitmap, so it disappears on
			// release, yet it is still recorded below.
			if(mIsSgnatureRequired)
			{
				bitmapCanvas.drawPath(currentPath, penPaint);				
			}			
			
			// A copy is stored because currentPath is reset and reused for the next stroke.
			paths.add(new Path(currentPath));
			currentPath.reset();
			
		}

		// All the touch events.
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			
			
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps parent containers, such as scroll views, from taking the gesture
				// mid-stroke. The lock is released on ACTION_UP.
				getParent().requestDisallowInterceptTouchEvent(true);
				startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				
				continueStroke(x, y);
				invalidate();
				hasDrawn=true;
				break;	
			case MotionEvent.ACTION_UP:
				
				
				endStroke();
				invalidate();
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			
			}
			// Every event is consumed, so the pad receives the whole gesture after the down.
			return true;
			
		}
		
		/**
		 * Repaints the background, the border and a centered "signature" prompt, and drops the
		 * recorded strokes. Resetting signatureDrawn blocks Submit again until a new stroke
		 * starts.
		 */
		public void clearCanvas() {
			paths.clear();
			bitmapCanvas.drawColor(signatureBackgroundColor);
			signatureDrawn=false;
			canvasPaint.setColor(signatureBorderColor);
			bitmapCanvas.drawRect(0, 0, bitmapCanvas.getWidth(), 1, canvasPaint);
			bitmapCanvas.drawRect(0, 0, 1,  bitmapCanvas.getHeight(), canvasPaint);
			bitmapCanvas.drawRect(0,  bitmapCanvas.getHeight()-1,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
			bitmapCanvas.drawRect( bitmapCanvas.getWidth()-1, 0,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
			Rect bounds = new Rect();
			canvasPaint.getTextBounds("signature", 0, 9, bounds);
			if(bitmapCanvas.getWidth() <= 400) {
				canvasPaint.setTextSize(25);
			} else {
				canvasPaint.setTextSize(40);
			}
			canvasPaint.setColor(signatureForegroundColor);
			Rect bounds2 = new Rect();
			canvasPaint.getTextBounds("signature", 0, "signature".length(), bounds2);
			String text="signature";					
			Rect rect = new Rect(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
			RectF boundsF=new RectF(rect);

			boundsF.right = canvasPaint.measureText(text, 0, text.length());

			// Get the height that would have been used.
			boundsF.bottom = canvasPaint.descent() - canvasPaint.ascent();

			// Align the RectF to the center.
			boundsF.left += (rect.width() - boundsF.right) / 2.0f;
			boundsF.top += (rect.height() - boundsF.bottom) / 2.0f;

			bitmapCanvas.drawText(text, boundsF.left, boundsF.top
				- canvasPaint.ascent(), canvasPaint);
			invalidate();
			for(int j=0;j<paths.size();j++)
			{
				paths.remove(j);
			}
			invalidate();
		}		

		/**
		 * Before the first stroke of a required signature, this erases the "signature" prompt and
		 * leaves the background and border. Once signatureDrawn is true it does nothing, so
		 * earlier strokes survive later ones.
		 */
		public void redrawBorder() {			 
			if(!signatureDrawn && mIsSgnatureRequired)
			{
				bitmapCanvas.drawColor(signatureBackgroundColor);
				canvasPaint.setColor(signatureBorderColor);
				bitmapCanvas.drawRect(0, 0, bitmapCanvas.getWidth(), 1, canvasPaint);
				bitmapCanvas.drawRect(0, 0, 1,  bitmapCanvas.getHeight(), canvasPaint);
				bitmapCanvas.drawRect(0,  bitmapCanvas.getHeight()-1,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
				bitmapCanvas.drawRect( bitmapCanvas.getWidth()-1, 0,  bitmapCanvas.getWidth(),  bitmapCanvas.getHeight(), canvasPaint);
			}
		}	
		
	}
	
	/**
	 * Renders the receipt lines into a bitmap whenever the view is sized or the data changes.
	 * onDraw only copies that bitmap onto the screen.
	 */
	protected class ReceiptView extends View {
		
		public Bitmap receiptBitmap=null;
		private Paint textPaint=null;
		
		public ReceiptView(Context context) {
			super(context);
			setFocusable(true);

			textPaint=new Paint();				
			// The color is copied once here, so setReceiptForeGroundColor afterwards does not
			// recolor the text.
			textPaint.setColor(receiptForegroundColor);
			textPaint.setTextSize(15*getResources().getDisplayMetrics().density);
			
		}
		
		@Override
		protected void onSizeChanged(int width, int height, int oldW, int oldH) {
			super.onSizeChanged(width, height, oldW, oldH);
			// Create a canvas of this size
			textPaint.setAntiAlias(true);
			// A new bitmap is made on each call, at the view's current size.
			receiptBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas bitmapCanvas = new Canvas(receiptBitmap);
			
			bitmapCanvas.drawColor(receiptBackgroundColor);

			final float scale = getResources().getDisplayMetrics().density;
			textPaint.setAntiAlias(true);
			
			String appLine="";
			String tvrLine="";
			String emvCardExpdate=responseData.getEmvCardExpdate();
			String expiryDate=responseData.getExpiryDate();
			String authLine;
			String dateLine;
			String cardLine;
			String expiryLine;
			String amountLine;
			String cardTypeLine;
			
			// Chip cards show the chip expiry, a "-Chip" card type and two extra lines. Other
			// cards show the plain expiry date without the extras.
			if(responseData.getCardSchemeResults()
					== MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD)
			{
				// For chip cards, emvCardExpdate must be non-null. For other cards, expiryDate
				// must be non-null.
				String emvExpiry=emvCardExpdate.trim();
				String formattedExpiry;
				// Reorder the chip expiry date to month/year
				if(emvExpiry.length()==5)
				{
					// Example: "27/12" (length 5) gives "12/27", and "2712" (length 4) gives
					// "12/27". Other lengths are shown as they are.
					formattedExpiry=emvExpiry.substring(3, 5)+"/"+emvExpiry.substring(0, 2);
				}else if(emvExpiry.length()==4)
				{
					formattedExpiry=emvExpiry.substring(2, 4)+"/"+emvExpiry.substring(0, 2);
				}else
				{
					formattedExpiry=emvExpiry;
				}
				authLine=" APPR CD: "+responseData.getAuthCode()+" RREF NUM: "+responseData.getRRNO();
				dateLine=" DATE/TIME: "+responseData.getDate();
				// Only the last four digits come from the data. The rest of the number is a fixed
				// mask.
				cardLine=" CARD NUM: XXXX XXXX XXXX "+responseData.getLast4Digits();
				expiryLine=" EXP DT: "+formattedExpiry;
				amountLine=" AMT: "+currencyCode+" "+responseData.getTrxAmount();
				cardTypeLine=" ("+responseData.getSwitchCardType()+"-Chip)";
				appLine=" APP ID: "+responseData.getAppIdentifier()+" APP NAME: "+responseData.getApplicationName();
				tvrLine=" TVR: "+responseData.getTVR()+" TSI: "+responseData.getTSI();
			}else
			{
				authLine=" APPR CD: "+responseData.getAuthCode()+" RR NO: "+responseData.getRRNO();
				dateLine=" DATE/TIME: "+responseData.getDate();
				cardLine=" CARD NUM: XXXX XXXX XXXX "+responseData.getLast4Digits();
				// Splits after two characters, so "1227" gives "12/27". Text shorter than three
				// characters is shown as it is.
				expiryLine=" EXP DT: "+(expiryDate.length()>=3
						?expiryDate.substring(0, 2)+"/"+expiryDate.substring(2):expiryDate);
				amountLine=" AMT: "+currencyCode+" "+responseData.getTrxAmount();
				cardTypeLine="";
			}

			Rect rect=new Rect();
			
			Rect bounds = new Rect();

			// p is a 2px gap, used as the left inset and added after each line height.
			int p = 2;
			// Get the text bounds
			textPaint.setTextSize((int) (12 * scale));
			textPaint.getTextBounds(authLine.toLowerCase(), 0, authLine.length(), bounds);
			// The first baseline is one line height plus 2px. Each next line adds a measured
			// height plus 2, so a 28px height gives baselines 30 and 60 before the card line.
			int h =  bounds.height() + p;
			bitmapCanvas.drawText(authLine.toLowerCase(), p, h, textPaint);
			h = h + bounds.height() + p;
			bitmapCanvas.drawText(dateLine.toLowerCase(), p, h, textPaint);
			// A trailing "X" is added for measuring only. For the amount, this makes rect.width()
			// leave about one letter's gap before the card type.
			String cardMeasureText = cardLine + "X";
			textPaint.getTextBounds(cardMeasureText, 0, cardMeasureText.length(), rect);
			h = h + rect.height() + p;
			bitmapCanvas.drawText(cardLine.toLowerCase() + " " + expiryLine.toLowerCase(), p, h, textPaint);
			String amountMeasureText = amountLine + "X";
			textPaint.getTextBounds(amountMeasureText, 0, amountMeasureText.length(), rect);
			h = h + rect.height() + 2;
			bitmapCanvas.drawText(amountLine.toLowerCase(), p, h, textPaint);
			// Card type follows the amount on the same line
			bitmapCanvas.drawText(cardTypeLine.toLowerCase(), rect.width()+p, h, textPaint);
			
			// Chip cards add two more lines, stepped by the first line's height. Anything whose
			// baseline falls below the fixed 90dp receipt height is cut off by the bitmap's edge.
			if(responseData.getCardSchemeResults()
					== MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD)
			{
				textPaint.setTextSize((int) (12 * scale));
				h = h + bounds.height() + 2;
				bitmapCanvas.drawText(appLine.toLowerCase(),  p, h, textPaint);
				h = h + bounds.height() + 2;
				bitmapCanvas.drawText(tvrLine.toLowerCase(),  p, h, textPaint);
			}
			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			
			// Draws the stored bitmap, which exists only after onSizeChanged has run.
			canvas.drawBitmap(receiptBitmap, 0, 0, textPaint);
		}
		
		
		
	}
	
	
	
}
