/*
 * EditText that applies the fontRegular typeface from the AppState.getInstance() object in both
 * constructors, so XML-inflated and code-built fields share one font.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mivanor.wisepad.sdk.data.AppState;

public class CustomSDKEditTextView extends EditText
{
    /**
     * The typeface is read when the view is built, so later changes to fontRegular leave existing
     * fields unchanged.
     */
    AppState fontStore = AppState.getInstance();

    public CustomSDKEditTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontRegular);
    }

    public CustomSDKEditTextView(Context context)
    {
        super(context);
        setTypeface(fontStore.fontRegular);
    }
}
