/*
 * TextView that applies the fontBold typeface from the AppState.getInstance() object in both
 * constructors, so instances inflated from XML and built in code look the same.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppState;

public class CustomSDKBoldTextView extends TextView
{
    /**
     * Read once at construction, so a later change to fontBold does not restyle views already
     * built.
     */
    AppState fontStore = AppState.getInstance();

    public CustomSDKBoldTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontBold);
    }

    public CustomSDKBoldTextView(Context context)
    {
        super(context);
        setTypeface(fontStore.fontBold);
    }
}
