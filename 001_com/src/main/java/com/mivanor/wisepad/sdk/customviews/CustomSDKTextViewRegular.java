package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppState;

/**
 * TextView that applies the shared regular font from AppState in both constructors.
 */
public class CustomSDKTextViewRegular extends TextView
{
    AppState fontStore = AppState.getInstance();

    public CustomSDKTextViewRegular(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontRegular);
    }

    public CustomSDKTextViewRegular(Context context)
    {
        super(context);
        setTypeface(fontStore.fontRegular);
    }
}
