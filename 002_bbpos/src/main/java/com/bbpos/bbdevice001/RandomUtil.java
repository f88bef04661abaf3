package com.bbpos.bbdevice001;

import java.security.SecureRandom;
import java.util.Random;

/** internal use
 */
class RandomUtil {
	private static Random r= new SecureRandom();

	/** fill byte array with random bytes
	 */
	static void fillRandom(byte[] randomNumber) {
		r.nextBytes(randomNumber);
	}
}
