package playstore;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for Google Play's licensing service, which can't be had here: it refuses every check.
 */
public final class Licensing {
	/** An expansion file that a licence lets the app download. */
	public static final class ExpansionFile {
		public String name, url;
		public long size;
	}

	/**
	 * Asks whether the app signed for publicKey is licensed and, if so, which expansion files its
	 * version has; a refusal is a SecurityException with the reason.
	 */
	public static List<ExpansionFile> check(Context context, String publicKey, int versionCode) {
		throw new SecurityException("NOT_LICENSED");
	}
}
