/*
 * Turns a server capability string into four int flag words, and forwards debug and info messages
 * to Logger under a caller-given tag.
 */
package app.common;

import app.util.Logger;

public class CommonUtils {

	/**
	 * Capability string of the server models: the four flag words as comma-separated decimal
	 * integers, "w0,w1,w2,w3" (ItemData tests bits of words 0, 1 and 3); missing words are 0.
	 */
	public static int[] toFlags(String capability) {
		// Words that are missing, blank or past the fourth leave their slot at 0, so null gives
		// {0,0,0,0} and "5,,7" gives {5,0,7,0}.
		int[] flags = new int[4];
		if (capability == null) {
			return flags;
		}
		String[] words = capability.split(",");
		for (int i = 0; i < words.length && i < flags.length; i++) {
			String word = words[i].trim();
			if (!word.isEmpty()) {
				// Parsing as long and then casting keeps the low 32 bits, so "4294967295" becomes
				// -1 with every bit set; a non-numeric word throws NumberFormatException.
				flags[i] = (int) Long.parseLong(word);
			}
		}
		return flags;
	}

	public static void logDebug(String tag, String msg) {
		Logger.debug(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		Logger.info(tag, msg);
	}
}
