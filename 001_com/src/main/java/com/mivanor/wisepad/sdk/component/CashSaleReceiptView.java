/*
 * Builds a cash-sale receipt panel. During construction, init reads custom XML attributes into
 * colour, size and visibility fields, then assembles a base layout with three optional parts: a
 * receipt strip at the top, a signature pad below it, and a Clear/Submit button bar at the bottom.
 * ReceiptTextView renders the invoice, voucher, date and amount lines of the current
 * CashSaleResponseData into a bitmap whenever its size changes. SignatureView paints touch strokes
 * into an off-screen bitmap and also keeps each finished stroke as a Path, so the signature can be
 * exported on a white background, scaled and JPEG-encoded. Button taps are posted to the main
 * looper and passed to the registered listener.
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
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Field initializers run after super() and before init. The density-based defaults and colour
 * defaults are therefore in place when init overwrites them from attributes, and the inner views
 * read the final values when init builds them.
 */
public class CashSaleReceiptView extends RelativeLayout {

	private Context mContext = null;

	private Drawable backgroundDrawable = null;

	/**
	 * Colours are packed ARGB ints, for example 0xFFFFFFFF is opaque white. ReceiptTextView reads
	 * these two when it builds its bitmap.
	 */
	private int receiptBackgroundColor = 0xFFFFFFFF;
	private int receiptForegroundColor = 0xFF000000;
	
	/**
	 * The signature colours are read each time SignatureView repaints its bitmap: in initBitmap,
	 * clearCanvas, drawBorder and the export.
	 */
	private int signatureBackgroundColor = 0xFF000000;
	private int signatureForegroundColor = 0xFFFFFFFF;
	private int signatureBorderColor=0xFF000000;
	
	/**
	 * This is 5 density-independent pixels converted to pixels, so a density of 2 gives 10px.
	 * SignatureView copies it into strokePaint once, in its constructor, and the export reads it
	 * again on every call.
	 */
	private float signatureStrokeWidth=getResources().getDisplayMetrics().density * 5;
	private float signatureTextSize = getResources().getDisplayMetrics().density * 15;


	private int actionBtnViewBackgroundColor = 0xFFFFFFFF;
	private Drawable actionBtnBackground = null;
	private int actionBtnForegroundColor = 0xFFFFFFFF;

	/**
	 * By default the receipt and the signature pad are shown and the button bar is not.
	 */
	private boolean actionButtonsEnabled = false;
	private boolean receiptVisible = true;
	private boolean signatureVisible = true;

	/**
	 * Constructors replace this with an empty object so that ReceiptTextView always has data to
	 * format before setCashSaleResponseData is called.
	 */
	private CashSaleResponseData cashSaleResponseData;
	private OnClickCardSaleReceiptViewListener listener = null;
	/**
	 * Each of these two views stays null when its visibility attribute is false, and it is never
	 * created later.
	 */
	private ReceiptTextView receiptTextView = null;
	private SignatureView signatureView = null;
	
	/**
	 * This text goes before the amount on the third receipt line.
	 */
	private String currencyCode = "INR.";

	/**
	 * All three constructors create the empty response data before init, because init may build a
	 * ReceiptTextView that formats it.
	 */
	public CashSaleReceiptView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		cashSaleResponseData = new CashSaleResponseData();
		mContext = context;
		init(set);
	}

	public CashSaleReceiptView(Context context, AttributeSet set) {
		super(context, set);
		cashSaleResponseData = new CashSaleResponseData();
		mContext = context;
		init(set);
	}

	public CashSaleReceiptView(Context context) {
		super(context);
		cashSaleResponseData = new CashSaleResponseData();
		mContext = context;
		init(null);
	}

	private void init(AttributeSet attrs) {

		// In the layout editor preview nothing is built, so the view has no children.
		if (isInEditMode())
			return;
		listener = null;
		GradientDrawable myDrawable = new GradientDrawable();
		// The default background and the default button background share one drawable state,
		// so a change to one shows in the other until an attribute replaces it.
		myDrawable.setCornerRadius(8);
		myDrawable.setColor(Color.BLUE);
		actionBtnBackground = myDrawable;
		// The base layout gets a separate drawable instance made from the same constant state, so
		// that each view that holds one has its own object.
		backgroundDrawable = copyDrawable(myDrawable);

		if (attrs != null) {
			int attributeCount = attrs.getAttributeCount();

			for (int idx = 0; idx < attributeCount; ++idx) {

				// Only attributes in the app's res-auto namespace are considered. For any other
				// attribute the value lookup returns null and the loop skips it.
				String namespace = "http://schemas.android.com/apk/res-auto";

				String name = attrs.getAttributeName(idx);

				// The value is looked up by namespace and name, not by index. It is the raw
				// attribute text, for example "#FF0000" or a reference string.
				String value = attrs.getAttributeValue(namespace, name);

				// ---- Get the resource id if it is such a entity. ---------
				int id = attrs.getAttributeNameResource(idx);
				// The result is 0 unless the attribute is a resource reference, and that choice
				// decides between a resource lookup and parsing the literal.
				int referenceId = attrs.getAttributeResourceValue(namespace,
						name, 0);
				// ----------------------------------------------------------
				if ((value == null) || (name == null)) {
					continue;
				}
				// Names are matched case-insensitively by prefix, so at most one branch handles
				// each attribute.
				if (name.toLowerCase().startsWith("component_background")) {
					if (referenceId!=0) {
						backgroundDrawable = getResources().getDrawable(
								referenceId);
					} else if( value.length() >= 6 ) {
						backgroundDrawable = new ColorDrawable(Color.parseColor(value));
					}

				} else if (name.toLowerCase().startsWith(
						"receipt_background_color")) {
					if (referenceId!=0) {
						receiptBackgroundColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						receiptBackgroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"receipt_foreground_color")) {

					if (referenceId!=0) {
						receiptForegroundColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						receiptForegroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"receipt_visibility")) {
					// The value is read by its fixed name, and it falls back to false when it
					// cannot be read as a boolean.
					receiptVisible = attrs.getAttributeBooleanValue(namespace, "receipt_visibility", false);

				} else if (name.toLowerCase().startsWith(
						"signature_visibility")) {
					signatureVisible = attrs.getAttributeBooleanValue(namespace, "signature_visibility", false);

				} else if (name.toLowerCase().startsWith(
						"signature_background_color")) {
					if (referenceId!=0) {
						signatureBackgroundColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						signatureBackgroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"signature_stroke_width")) {
					// A dimension, also through a reference, is resolved to pixels. A literal
					// is taken as raw pixels with no density scaling, and Float.parseFloat
					// throws on text that is not a number.
					TypedArray strokeArray = mContext.obtainStyledAttributes(attrs, new int[] { id });
					TypedValue strokeValue = strokeArray.peekValue(0);
					if (strokeValue != null && strokeValue.type == TypedValue.TYPE_DIMENSION) {
						signatureStrokeWidth = strokeArray.getDimension(0, signatureStrokeWidth);
					} else {
						signatureStrokeWidth = Float.parseFloat(value);
					}
					strokeArray.recycle();

				} else if (name.toLowerCase().startsWith(
						"signature_foreground_color")) {

					if (referenceId!=0) {
						signatureForegroundColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						signatureForegroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"signature_border_color")) {

					if (referenceId!=0) {
						signatureBorderColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						signatureBorderColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"actionbuttons_view_background")) {

					if (referenceId!=0) {
						actionBtnViewBackgroundColor = getResources()
								.getInteger(referenceId);
					} else if( value.length() >= 6 ) {
						actionBtnViewBackgroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"actionbuttons_background")) {

					if (referenceId!=0) {
						actionBtnBackground = getResources().getDrawable(
								referenceId);
					} else if( value.length() >= 6 ) {
						actionBtnBackground = new ColorDrawable(Color.parseColor(value));
					}

				} else if (name.toLowerCase().startsWith(
						"actionbuttons_foreground_color")) {

					if (referenceId!=0) {
						actionBtnForegroundColor = getResources().getInteger(
								referenceId);
					} else if( value.length() >= 6 ) {
						actionBtnForegroundColor = Color.parseColor(value);
					}

				} else if (name.toLowerCase().startsWith(
						"actionbuttons_enable")) {

					// A resource reference is looked up, and a plain literal is read directly.
					actionButtonsEnabled=referenceId!=0 ? getResources().getBoolean(referenceId)
							: attrs.getAttributeBooleanValue(idx, false);
				}
			}
		}

		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 2 the receipt
		// strip is (int)(120.5) = 120px tall.
		int receiptHeight = (int) (60 * scale + 0.5f);
		// Twenty dp in pixels, later applied as a raw pixel text size (COMPLEX_UNIT_PX), so it is
		// not scaled a second time.
		int buttonFontSize = (int) (20 * scale + 0.5f);
		int innerPadding = (int) (2 * scale + 0.5f);
		int outerPadding = (int) (2 * scale + 0.5f);

		RelativeLayout signatureLayout = null;
		RelativeLayout receiptLayout = null;
		LinearLayout actionButtonsLayout = null;

		RelativeLayout baseLayout = new RelativeLayout(mContext);

		// setBackground exists only from API 16, and older versions need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			baseLayout.setBackgroundDrawable(backgroundDrawable);
		} else {
			baseLayout.setBackground(backgroundDrawable);
		}

		if ( receiptVisible ) {
			receiptTextView = new ReceiptTextView(mContext);
			receiptLayout = new RelativeLayout(mContext);
			// The generated id is what lets the signature layout be placed BELOW the receipt
			// strip.
			receiptLayout.setId(SdkUtils.createViewId());
			receiptLayout.addView(receiptTextView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		if ( signatureVisible ) {
			signatureView = new SignatureView(mContext, null);
			signatureLayout = new RelativeLayout(mContext);
			signatureLayout.setId(SdkUtils.createViewId());

			signatureLayout.addView(signatureView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}


		// This layout is always created but only set up and added when action buttons are enabled.
		// Its id is assigned only in that case, and the ABOVE rule needs that id.
		actionButtonsLayout = new LinearLayout(mContext);

		if (actionButtonsEnabled) {
			actionButtonsLayout.setId(SdkUtils.createViewId());
			actionButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			actionButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			actionButtonsLayout.setPadding(0, innerPadding, 0, innerPadding);

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			buttonLayoutParams.setMargins(outerPadding, outerPadding,
					outerPadding, outerPadding);

			Button clearButton = new Button(mContext);
			clearButton.setBackgroundColor(receiptBackgroundColor);
			clearButton.setTextColor(actionBtnForegroundColor);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
			clearButton.setText("Clear");
			clearButton.setGravity(Gravity.CENTER);

			// The Clear button takes actionBtnBackground itself, which replaces the colour set
			// just above, while the Submit button gets its own copy made through copyDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				clearButton.setBackgroundDrawable(actionBtnBackground);
			} else {
				clearButton.setBackground(actionBtnBackground);
			}

			clearButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The listener call is posted, so it runs after this click handler returns. By
					// then the pad below has already been cleared.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (listener != null)
								listener.onClickClear(v);
						}
					});

					// signatureView is null when signature_visibility is false, and there is then
					// nothing to clear.
					if (signatureView != null)
						signatureView.clearCanvas();

				}
			});

			Button submitButton = new Button(mContext);
			submitButton.setBackgroundColor(receiptBackgroundColor);
			submitButton.setTextColor(actionBtnForegroundColor);
			submitButton.setTextSize(buttonFontSize);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
			submitButton.setText("Submit");
			submitButton.setGravity(Gravity.CENTER);

			if (Build.VERSION.SDK_INT < 16) {
				submitButton.setBackgroundDrawable(copyDrawable(actionBtnBackground));
			} else {
				submitButton.setBackground(copyDrawable(actionBtnBackground));
			}

			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Submit is forwarded only after at least one stroke has started, or at once
					// when there is no signature pad. Otherwise the user only sees a toast.
					if (signatureView == null || signatureView.signatureDrawn) {
						// Both branches post to the main looper, so the listener call or the toast
						// runs after the click dispatch ends.
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										if (listener != null)
											listener.onClickSubmit(v);

									}
								});
					} else {
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(mContext,
												"please sign receipt to proceed",
												Toast.LENGTH_SHORT).show();

									}
								});
					}

				}
			});

			actionButtonsLayout.addView(clearButton, buttonLayoutParams);
			actionButtonsLayout.addView(submitButton, buttonLayoutParams);
		}

		// The signature pad fills the space left between the receipt strip, when present, and the
		// button bar, when enabled.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		if ( receiptVisible ) {
			layoutParams.addRule(RelativeLayout.BELOW, receiptLayout.getId());
		}

		if (actionButtonsEnabled) {
			layoutParams.addRule(RelativeLayout.ABOVE,
					actionButtonsLayout.getId());
		}

		RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if (receiptVisible ) {
			// The receipt strip has no position rule, so it sits at the top of the base layout
			// with the fixed height worked out above.
			baseLayout.addView(receiptLayout, LayoutParams.MATCH_PARENT,
					receiptHeight);
		}
		if ( signatureVisible ) {
			baseLayout.addView(signatureLayout, layoutParams);
		}

		if ( actionButtonsEnabled ) {
			baseLayout.addView(actionButtonsLayout, bottomLayoutParams);
		}


		// The base layout is always child 0, and setBackground relies on that to update it.
		addView(baseLayout);

	}

	/**
	 * newDrawable returns a fresh instance sharing the source's constant state. A drawable with no
	 * constant state is returned as it is and then stays shared.
	 */
	private Drawable copyDrawable(Drawable aDrawable) {
		Drawable.ConstantState state = aDrawable.getConstantState();
		return state != null ? state.newDrawable() : aDrawable;
	}

	/**
	 * Passing null unregisters. Both click handlers check for null before calling.
	 */
	public void setOnClickCardSaleReceiptViewListener(
			OnClickCardSaleReceiptViewListener aOnClickCardSaleReceiptViewListener) {
		this.listener = aOnClickCardSaleReceiptViewListener;
	}

	/**
	 * A null response is ignored and the old data and currency stay. Once the receipt has a size,
	 * its bitmap is redrawn here; before that, onSizeChanged draws it.
	 */
	public void setCashSaleResponseData(CashSaleResponseData aCashSaleResponseData, String aCurrenyCode) {
		if (aCashSaleResponseData != null) {
			cashSaleResponseData = aCashSaleResponseData;
			currencyCode = aCurrenyCode;

			if (receiptTextView != null && receiptTextView.getWidth() > 0
					&& receiptTextView.getHeight() > 0) {
				// onSizeChanged is called directly with the current size to rebuild the receipt
				// bitmap from the new data. If the strip is not laid out yet, the first real size
				// change draws it.
				receiptTextView.onSizeChanged(receiptTextView.getWidth(),
						receiptTextView.getHeight(), receiptTextView.getWidth(),
						receiptTextView.getHeight());
				receiptTextView.invalidate();
			}
			invalidate();
		}
	}

	/**
	 * This and the next two methods require the signature pad to exist, that is
	 * signature_visibility true. The flag is set by any touch-down, even a tap with no movement,
	 * and reset by clearCanvas.
	 */
	public boolean isSignatureDrawn() {
		return signatureView.signatureDrawn;
	}

	public void clearSignature() {
		signatureView.clearCanvas();
	}

	/**
	 * Each call returns a newly created bitmap, built by replaying the stored strokes. It is not
	 * the on-screen pad bitmap.
	 */
	public Bitmap getSignature() {
		return signatureView.getSignatureBitmapInversed();
	}

	/**
	 * The field is stored, and baseLayout shows it once init has built it.
	 */
	@Override
	public void setBackground(Drawable aBackgroundDrawable) {
		// super.setBackground is not called, so the outer view itself keeps no background and the
		// base layout draws it instead.
		backgroundDrawable = aBackgroundDrawable;
		if (getChildCount() > 0) {
			getChildAt(0).setBackground(aBackgroundDrawable);
		}
		invalidate();
		requestLayout();
	}

	public Drawable getBackgroundColor() {
		return backgroundDrawable;
	}

	/**
	 * The receipt colours apply only when the receipt bitmap is rebuilt, on a size change or
	 * setCashSaleResponseData. The text paint keeps the foreground colour it got at construction.
	 */
	public void setReceiptBackGroundColor(int aReceiptBackGroundColor) {
		receiptBackgroundColor = aReceiptBackGroundColor;
		invalidate();
	}

	public int getReceiptBackGroundColor() {
		return receiptBackgroundColor;
	}

	public void setReceiptForeGroundColor(int aReceiptForeGroundColor) {
		receiptForegroundColor = aReceiptForeGroundColor;
		invalidate();
	}

	public int getReceiptForeGroundColor() {
		return receiptForegroundColor;
	}

	/**
	 * The signature pad picks up a new background on its next initBitmap, clearCanvas or
	 * drawBorder.
	 */
	public void setSignatureBackGroundColor(int aSignatureBackGroundColor) {
		signatureBackgroundColor = aSignatureBackGroundColor;
		invalidate();
	}

	public int getSignatureBackGroundColor() {
		return signatureBackgroundColor;
	}

	public void setSignatureForeGroundColor(int aReceiptForeGroundColor) {
		signatureForegroundColor = aReceiptForeGroundColor;
		invalidate();
	}

	public int getSignatureForeGroundColor() {
		return signatureForegroundColor;
	}

	/**
	 * strokePaint copied the width when the pad was built, so a new value changes only the strokes
	 * replayed by the export, not what is drawn on screen.
	 */
	public void setSignatureStrokeWidth(float aSignatureStrokeWidth) {
		signatureStrokeWidth = aSignatureStrokeWidth;
		invalidate();
	}

	public float getSignatureStrokeWidth() {
		return signatureStrokeWidth;
	}

	public void setActionBtnViewBackGroundColor(
			int aActionBtnViewBackGroundColor) {
		actionBtnViewBackgroundColor = aActionBtnViewBackGroundColor;
		invalidate();
	}

	public int getActionBtnViewBackGroundColor() {
		return actionBtnViewBackgroundColor;
	}

	/**
	 * The buttons received their background in init, so a new drawable stored here does not reach
	 * existing buttons. The same applies to the foreground colour below.
	 */
	public void setActionBtnBackGround(Drawable aActionBtnBackGround) {
		actionBtnBackground = aActionBtnBackGround;
		invalidate();
	}

	public Drawable getActionBtnBackGround() {
		return actionBtnBackground;
	}

	public void setActionBtnForeGroundColor(int aActionBtnForeGroundColor) {
		actionBtnForegroundColor = aActionBtnForeGroundColor;
		invalidate();
	}

	public float getActionBtnForeGroundColor() {
		return actionBtnForegroundColor;
	}
	
	public byte[] getCashSaleSignatureData() {
	
		// The export is built from the stored strokes, so a stroke still in progress, before
		// ACTION_UP, is not included.
		Bitmap bitmap = signatureView.getSignatureBitmapInversed();
		// The bitmap is passed to BitmapScaler in FIT mode with a 400 by 120 target. The unscaled
		// source is then recycled, since only this method holds it.
		Bitmap scaledBitmap = BitmapScaler.scale(bitmap, 400, 120,
				BitmapScaler.ScaleMode.FIT);
		bitmap.recycle();
		
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// 100 means no compression, the lower you go, the stronger the
			// compression
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

			// JPEG has no alpha channel, but the export background is opaque white, so nothing is
			// lost.
			return stream.toByteArray();
	}

	/**
	 * Draws the receipt text once into textBitmap for each size change, and onDraw only copies
	 * that bitmap to the screen.
	 */
	protected class ReceiptTextView extends View {

		public Bitmap textBitmap = null;
		private Paint textPaint = null;

		public ReceiptTextView(Context aContext) {
			super(aContext);
			setFocusable(true);

			textPaint = new Paint();
			// The colour is fixed here. The text size is reset to 12dp in onSizeChanged, so the
			// 15dp set on the next line never reaches any drawn text.
			textPaint.setColor(receiptForegroundColor);
			textPaint.setTextSize(getResources().getDisplayMetrics().density * 15);
		}

		@Override
		protected void onSizeChanged(int aMeasuredWidth, int aMeasureHeight,
				int oldW, int oldH) {

			super.onSizeChanged(aMeasuredWidth, aMeasureHeight, oldW, oldH);

			textPaint.setAntiAlias(true);

			// Bitmap.createBitmap throws for a zero width or height. setCashSaleResponseData only
			// calls this method when both are positive.
			textBitmap = Bitmap.createBitmap(aMeasuredWidth, aMeasureHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(textBitmap);
			canvas.drawColor(receiptBackgroundColor);

			float scale=getResources().getDisplayMetrics().density;
			
			//init tp
			textPaint.setAntiAlias(true);

			String txtLine0 = "";
			String txtLine1 = "";
			String txtLine2 = "";

			// String concatenation turns a null getter result into the text "null" on the receipt.
			txtLine0 = " Invoice No: " + cashSaleResponseData.getInvoiceNo()
					+" Voucher No: " + cashSaleResponseData.getVoucherNo();

			txtLine1 = " DATE/TIME: "
					+ cashSaleResponseData.getDate();

			txtLine2 = " AMT: "+currencyCode+" "
					+ cashSaleResponseData.getTrxAmount();



			int txnPadding = 0;
			int textPadding = 6;
			Rect bounds = new Rect();
			// At density 2 this gives a 24px text size for all three lines.
			int collSpace = (int) (12 * scale);
			textPaint.setTextSize(collSpace);

			textPaint.getTextBounds(txtLine0.toLowerCase(), 0, txtLine0.length(),
					bounds);
			// The lines are drawn in lower case, so labels such as "DATE/TIME" appear as
			// "date/time".
			txtLine0 = txtLine0.toLowerCase();

			// Each baseline is the previous one plus this line's measured text height plus 6px.
			// With a height of 18, the first baseline is 0 + 18 + 6 = 24, and the second is 48 if
			// its height is also 18.
			int textYPos1 = txnPadding + bounds.height() + textPadding;

			// Each line starts 2px from the left edge.
			canvas.drawText(txtLine0, 2, textYPos1, textPaint);
			textPaint.getTextBounds(txtLine1.toLowerCase(), 0, txtLine1.length(),
					bounds);
			txtLine1 = txtLine1.toLowerCase();

			int textYPos2 = textYPos1 + bounds.height() + textPadding;

			canvas.drawText(txtLine1, 2, textYPos2, textPaint);
			textPaint.getTextBounds(txtLine2.toLowerCase(), 0, txtLine2.length(),
					bounds);
			txtLine2 = txtLine2.toLowerCase();

			int textYPos3 = textYPos2 + bounds.height() + textPadding;

			canvas.drawText(txtLine2, 2, textYPos3, textPaint);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			canvas.drawBitmap(textBitmap, 0, 0, textPaint);

		}
	}

	/**
	 * Holds two representations of the signature: the painted pad bitmap, which is shown on
	 * screen, and the list of finished Paths, which is replayed for export.
	 */
	protected class SignatureView extends View {

		public Paint strokePaint;
		private Canvas signatureCanvas;
		private Paint bitmapPaint;
		public Bitmap signatureBitmap;
		private Path currentPath;
		private float lastX;
		private float lastY;
		/**
		 * Holds a separate copy of each finished stroke, because currentPath is reset and reused
		 * for the next one.
		 */
		private ArrayList<Path> strokes = null;
		public boolean modified = false;

		boolean bitmapReady=false;
		public boolean signatureDrawn = false;

		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setFocusable(true);
			setFocusableInTouchMode(true);
			strokes = new ArrayList<Path>();
			this.strokePaint = new Paint();
			this.strokePaint.setAntiAlias(true);
			this.strokePaint.setDither(true);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
			this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
			// The stroke colour is a fixed literal and does not follow signatureForegroundColor.
			this.strokePaint.setColor(Color.parseColor("#606062"));
			this.strokePaint.setStrokeWidth(signatureStrokeWidth);
			this.currentPath = new Path();
		}

		@Override
		protected void onSizeChanged(int aMeasuredWidth, int aMeasureHeight,
				int oldW, int oldH) {

			super.onSizeChanged(aMeasuredWidth, aMeasureHeight, oldW, oldH);

			// A zero size, for example while collapsed, leaves the previous bitmap, or none, in
			// place. A real resize makes an empty pad: earlier strokes remain in strokes and
			// signatureDrawn but are no longer on screen.
			if (aMeasuredWidth != 0 && aMeasureHeight != 0) {
				
				initBitmap(aMeasuredWidth, aMeasureHeight);
			}

		}

		@Override
		protected void onDraw(Canvas aCanvas) {
			// The committed strokes come from the bitmap, and the stroke under the finger is drawn
			// on top from currentPath.
			aCanvas.drawBitmap(signatureBitmap, 0, 0, this.bitmapPaint);
			aCanvas.drawPath(currentPath, strokePaint);

		}

		/**
		 * Fills the new bitmap with the background, draws a 1px border as four one-pixel
		 * rectangles, and centres a "signature" label. The first stroke then wipes the label
		 * through drawBorder.
		 */
		private void initBitmap(int aMeasuredWidth, int aMeasureHeight) {

			this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
			this.signatureBitmap = Bitmap.createBitmap(aMeasuredWidth,
					aMeasureHeight,
					Bitmap.Config.ARGB_8888);

			this.signatureCanvas = new Canvas(this.signatureBitmap);
			this.signatureCanvas.drawColor(signatureBackgroundColor);
			
			bitmapPaint.setTextSize(signatureTextSize);
			bitmapPaint.setAntiAlias(true);
			
			bitmapReady = true;

			Paint paint = new Paint();
			paint.setColor(signatureBorderColor);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			
			bitmapPaint.setColor(signatureBorderColor);
			
			this.signatureCanvas.drawRect(0,
					0, this.signatureCanvas.getWidth(), 1, bitmapPaint);
			
			this.signatureCanvas.drawRect(
					0,
					0, 1, this.signatureCanvas.getHeight(),
					bitmapPaint);
			
			this.signatureCanvas.drawRect(0,
					this.signatureCanvas.getHeight() - 1, this.signatureCanvas.getWidth(),
					this.signatureCanvas.getHeight(), bitmapPaint);
			
			this.signatureCanvas.drawRect(
					this.signatureCanvas.getWidth() - 1, 0,
					this.signatureCanvas.getWidth(), this.signatureCanvas.getHeight(),
					bitmapPaint);
			
			this.signatureCanvas.save();
			
			
			// The label size is in raw pixels: 25 on pads up to 400px wide, otherwise 40.
			if (this.signatureCanvas.getWidth() <= 400) {
				bitmapPaint.setTextSize(25);
			} else {
				bitmapPaint.setTextSize(40);
			}
			
			Rect rect = new Rect();
			bitmapPaint.setColor(signatureForegroundColor);

			bitmapPaint.getTextBounds("signature".toLowerCase(),
					0, "signature".length(), rect);

			
			paint.setColor(signatureForegroundColor);

			String text="signature";

			Rect targetRect = new Rect(0, 0, this.signatureCanvas.getWidth(), this.signatureCanvas.getHeight());
			
			paint.setColor(signatureForegroundColor);

			RectF bounds = new RectF(targetRect);
			// measure text width
			bounds.right = bitmapPaint.measureText(text, 0, text.length());
			// measure text height
			bounds.bottom = bitmapPaint.descent() - bitmapPaint.ascent();

			// The label is centred by measured size. For a 600x300 pad with text 200 wide and 50
			// tall, left is (600 - 200) / 2 = 200, top is (300 - 50) / 2 = 125, and the baseline
			// is 125 minus ascent, so with an ascent of -38 it is 163.
			bounds.left += (targetRect.width() - bounds.right) / 2.0f;
			bounds.top += (targetRect.height() - bounds.bottom) / 2.0f;

			this.signatureCanvas.drawText(text,
					bounds.left, bounds.top - bitmapPaint.ascent(),
					bitmapPaint);
			
			
			this.signatureCanvas.save();
			
			// The text size is put back to the field value, so clearCanvas again starts from
			// signatureTextSize before it picks 25 or 40.
			bitmapPaint.setTextSize(signatureTextSize);
			
			this.signatureCanvas.save();
		}

		/**
		 * Needs initBitmap to have run, since it copies the pad's size. Draws a white image with a
		 * border, a "signature" label near the bottom-left at x 20, and every stored stroke using
		 * the current signatureStrokeWidth.
		 */
		protected Bitmap getSignatureBitmapInversed() {

			Paint tempStrokePaint=new Paint();
			tempStrokePaint.setAntiAlias(true);
			tempStrokePaint.setDither(true);
			tempStrokePaint.setStyle(Paint.Style.STROKE);
			tempStrokePaint.setStrokeJoin(Paint.Join.ROUND);
			tempStrokePaint.setStrokeCap(Paint.Cap.ROUND);
			tempStrokePaint.setColor(Color.parseColor("#606062"));
			tempStrokePaint.setStrokeWidth(signatureStrokeWidth);


			
			Paint tempBitmapPaint = new Paint(Paint.DITHER_FLAG);

			Bitmap tempSignatureBitmap = Bitmap.createBitmap(
					signatureBitmap.getWidth(),
							signatureBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas tempSignatureCanvas = new Canvas(tempSignatureBitmap);
			tempSignatureCanvas.drawColor(Color.WHITE);
			
			tempBitmapPaint.setTextSize(signatureTextSize);
			tempBitmapPaint.setAntiAlias(true);
			
			bitmapReady = true;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			tempSignatureCanvas.drawRect(0,
					0, tempSignatureCanvas.getWidth(), tempSignatureCanvas.getHeight(), paint);


			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(signatureBorderColor);
			// The border is inset 1px on the left, right and bottom and 2px at the top. It is
			// drawn with paint's default stroke width.
			tempSignatureCanvas.drawRect(1,
					2, tempSignatureCanvas.getWidth() - 1,
					tempSignatureCanvas.getHeight() - 1, paint);
			
			Rect rect = new Rect();
			tempBitmapPaint.getTextBounds("signature".toLowerCase(),
					0, 9, rect);
			
			
			tempBitmapPaint.setColor(signatureForegroundColor);
			tempSignatureCanvas.drawText("signature", 20,
					tempSignatureCanvas.getHeight() - rect.height(), tempBitmapPaint);
			
			for (int idx = 0; idx < strokes.size(); idx++) {
				tempSignatureCanvas.drawPath(strokes.get(idx),
						tempStrokePaint);
			}
			
			return tempSignatureBitmap;

		}

		private void startStroke(float aX, float aY) {
			// drawBorder runs while signatureDrawn is still false, so the first stroke after a
			// build or clear wipes the pad and its label. Later strokes leave it alone.
			this.drawBorder();
			signatureDrawn = true;
			this.currentPath.reset();
			this.currentPath.moveTo(aX, aY);
			this.lastX = aX;
			this.lastY = aY;
		}

		private void moveStroke(float aX, float aY) {
			// Moves shorter than 4px on both axes are skipped, and lastX and lastY stay put, so
			// tiny jitter adds no segments.
			final float tolerance = 4;
			final float dX = Math.abs(aX - this.lastX);
			final float dY = Math.abs(aY - this.lastY);
			if (dX >= tolerance || dY >= tolerance) {
				// The curve uses the last point as control and ends at the midpoint. From last
				// (10,10) to (20,14), dX is 10, which is at least 4, so quadTo(10,10,15,12) is
				// added.
				this.currentPath.quadTo(this.lastX, this.lastY,
						(aX + this.lastX) / 2, (aY + this.lastY) / 2);
				this.lastX = aX;
				this.lastY = aY;
			}
		}

		private void endStroke() {
			// The quadratic segments end at midpoints, so this line reaches the last accepted
			// point before the path is painted into the bitmap and copied into strokes.
			this.currentPath.lineTo(this.lastX, this.lastY);
			this.signatureCanvas.drawPath(this.currentPath, this.strokePaint);
			this.strokes.add(new Path(this.currentPath));

			this.currentPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final float x = event.getX();
			final float y = event.getY();

			// getAction is not masked, so secondary-pointer down and up events fall to default.
			// ACTION_CANCEL also falls there, leaving the current path neither committed nor
			// reset.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// This stops scrolling parents from taking the gesture mid-stroke. ACTION_UP hands
				// control back.
				getParent().requestDisallowInterceptTouchEvent(true);
				this.startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				this.moveStroke(x, y);
				invalidate();
				modified = true;
				break;
			case MotionEvent.ACTION_UP:
				this.endStroke();
				invalidate();
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			default:
				break;
			}
			// Returning true for every event keeps the MOVE and UP events of the gesture coming to
			// this view.
			return true;
		}

		/**
		 * Requires initBitmap to have run, because signatureCanvas is dereferenced. It repaints
		 * the pad as initBitmap does, and it also resets signatureDrawn and empties strokes so the
		 * export is blank again.
		 */
		public void clearCanvas() {
			this.signatureCanvas.drawColor(signatureBackgroundColor);
			signatureDrawn = false;
			
			bitmapReady = true;
			
			bitmapPaint.setColor(signatureBorderColor);
			
			this.signatureCanvas.drawRect(0,
					0, this.signatureCanvas.getWidth(), 1, bitmapPaint);
			
			this.signatureCanvas.drawRect(
					0,
					0, 1, this.signatureCanvas.getHeight(),
					bitmapPaint);
			
			this.signatureCanvas.drawRect(0,
					this.signatureCanvas.getHeight() - 1, this.signatureCanvas.getWidth(),
					this.signatureCanvas.getHeight(), bitmapPaint);
			
			this.signatureCanvas.drawRect(
					this.signatureCanvas.getWidth() - 1, 0,
					this.signatureCanvas.getWidth(), this.signatureCanvas.getHeight(),
					bitmapPaint);
			
			
			Rect rect = new Rect();
			bitmapPaint.getTextBounds("signature".toLowerCase(),
					0, 9, rect);
			
			if (this.signatureCanvas.getWidth() <= 400) {
				bitmapPaint.setTextSize(25);
			} else {
				bitmapPaint.setTextSize(40);
			}
			bitmapPaint.setColor(signatureForegroundColor);
			Rect targetRect = new Rect();
			bitmapPaint.getTextBounds("signature".toLowerCase(),
					0, "signature".length(), targetRect);
			
			String text="signature";

			Rect targetRectF = new Rect(0, 0, this.signatureCanvas.getWidth(), this.signatureCanvas.getHeight());
			
			RectF bounds = new RectF(targetRectF);
			// measure text width
			bounds.right = bitmapPaint.measureText(text, 0, text.length());
			// measure text height
			bounds.bottom = bitmapPaint.descent() - bitmapPaint.ascent();

			bounds.left += (targetRectF.width() - bounds.right) / 2.0f;
			bounds.top += (targetRectF.height() - bounds.bottom) / 2.0f;

			this.signatureCanvas.drawText(text,
					bounds.left, bounds.top - bitmapPaint.ascent(),
					bitmapPaint);
			
			invalidate();
			strokes.clear();
			invalidate();
		}

		/**
		 * Acts only before the first stroke: it wipes the pad, including the centred label, back
		 * to background plus border. Afterwards it does nothing, so painted strokes survive.
		 */
		public void drawBorder() {
			if (!signatureDrawn) {
				this.signatureCanvas.drawColor(signatureBackgroundColor);
				bitmapPaint.setColor(signatureBorderColor);
				
				this.signatureCanvas.drawRect(0,
						0, this.signatureCanvas.getWidth(), 1, bitmapPaint);
				
				this.signatureCanvas.drawRect(
						0,
						0, 1, this.signatureCanvas.getHeight(),
						bitmapPaint);
				
				this.signatureCanvas.drawRect(0,
						this.signatureCanvas.getHeight() - 1, this.signatureCanvas.getWidth(),
						this.signatureCanvas.getHeight(), bitmapPaint);
				
				this.signatureCanvas.drawRect(
						this.signatureCanvas.getWidth() - 1, 0,
						this.signatureCanvas.getWidth(), this.signatureCanvas.getHeight(),
						bitmapPaint);
			}
		}


	}
}
