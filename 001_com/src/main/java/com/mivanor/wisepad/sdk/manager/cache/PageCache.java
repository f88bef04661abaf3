/*
 * Supplies key material by index: loadPage returns the stored page string as UTF-8 bytes, or null
 * if the lookup or encoding fails.
 */
package com.mivanor.wisepad.sdk.manager.cache;

import com.mivanor.wisepad.sdk.manager.params.CipherParams;

public class PageCache extends PageCacheBase
{
	@Override
	public void setParams(CipherParams d)
	{
		params = d;
	}

	public byte[] loadPage(int d)
	{
		try
		{
			return pages[d].getBytes("UTF-8");
		}
		catch (Exception ex)
		{
			return null;
		}
	}

}
