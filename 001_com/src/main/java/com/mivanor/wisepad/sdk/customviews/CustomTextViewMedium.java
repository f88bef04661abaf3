package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.AppState;

/**
 * TextView that applies the shared medium font from AppState in both constructors.
 */
public class CustomTextViewMedium extends TextView
{
    AppState fontStore = AppState.getInstance();

    public CustomTextViewMedium(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(fontStore.fontMedium);
    }

    public CustomTextViewMedium(Context context)
    {
        super(context);
        setTypeface(fontStore.fontMedium);
    }
}
