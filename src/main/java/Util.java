/**
 * Conversions between a four-character message type and its big-endian int, e.g. "Prog" and
 * 0x50726F67.
 */
class Util {

	static int string4ToInt(String s) {
		return ((s.charAt(0) & 0xff) << 24) |
			((s.charAt(1) & 0xff) << 16) |
			((s.charAt(2) & 0xff) << 8) |
			(s.charAt(3) & 0xff);
	}

	static String intToString4(int i) {
		char[] chars = {
			(char) ((i >> 24) & 0xff),
			(char) ((i >> 16) & 0xff),
			(char) ((i >> 8) & 0xff),
			(char) (i & 0xff)
		};
		return new String(chars);
	}
}
