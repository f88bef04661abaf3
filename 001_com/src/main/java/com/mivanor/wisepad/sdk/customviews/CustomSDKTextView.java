package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppState;

/**
 * TextView that applies the shared light font from AppState in both constructors.
 */
public class CustomSDKTextView extends TextView
{
    AppState fontStore = AppState.getInstance();

    public CustomSDKTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontLight);
    }

    public CustomSDKTextView(Context context)
    {
        super(context);
        setTypeface(fontStore.fontLight);
    }
}
