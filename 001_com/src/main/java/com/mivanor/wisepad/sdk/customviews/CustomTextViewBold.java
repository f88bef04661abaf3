package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppState;

/**
 * TextView that applies the shared bold font from AppState in both constructors.
 */
public class CustomTextViewBold extends TextView
{
    AppState fontStore = AppState.getInstance();

    public CustomTextViewBold(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontBold);
    }

    public CustomTextViewBold(Context context)
    {
        super(context);
        setTypeface(fontStore.fontBold);
    }
}
