// Adapter to Bouncy Castle (org.bouncycastle.crypto.engines.DESedeEngine) under the name the SDK uses.
package com.mivanor.crypto.lib.base.engines;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * Triple DES block engine: 8-byte blocks, 16 or 24-byte keys.
 */
public class CipherEngine extends DESedeEngine {
}
