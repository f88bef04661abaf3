/*
 * Keeps the cipher parameters passed to setParams in the inherited params field.
 */
package com.mivanor.wisepad.sdk.manager.cache;

import com.mivanor.wisepad.sdk.manager.params.CipherParams;

public class PageCacheBase extends PageSource
{
	@Override
	public void setParams(CipherParams d)
	{
		params = d;
	}
}
