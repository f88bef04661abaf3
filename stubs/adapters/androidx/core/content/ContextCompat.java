// Stand-in for androidx.core.content.ContextCompat (androidx is not on Maven Central): only the
// permission check the reader code uses, handed on to the Context's own check.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		// Lacks androidx's own null check on permission.
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}
