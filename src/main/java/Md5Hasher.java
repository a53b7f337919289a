/**
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash pads the
 * text into 16-word blocks with toWordArray. It runs each block through four groups of sixteen
 * steps built from the ffRound, ggRound, hhRound and iiRound mixers, which all funnel into md5Op,
 * and adds the result back into the running state. wordToHex then writes the four final words byte
 * by byte, least significant first.
 */
public class Md5Hasher
{

	String hexDigits = "0123456789abcdef";

	/**
	 * Emits the word's bytes from lowest to highest, each as high nibble then low nibble, so
	 * 0x12345678 becomes "78563412", matching MD5's little-endian output.
	 */
	private String wordToHex(int value)
	{

		String result = "";

		for (int i = 0; i <= 3; i++)

		{

			result =

					result + (hexDigits.charAt(value >> i * 8 + 4 & 0xf)) +

							(hexDigits.charAt(value >> i * 8 & 0xf));

		}

		return result;

	}

	private int[] toWordArray(String string)

	{

		// Room is needed for one 0x80 marker byte plus eight length bytes. A 3-char string gives
		// ((3+8)>>6)+1 = 1 block, while 56 chars give (64>>6)+1 = 2 because the length no longer
		// fits after the data.
		int blockCount = ((string.length() + 8) >> 6) + 1;

		int[] blocks = new int[blockCount * 16];

		int i = 0;

		for (int j = 0; j < blockCount * 16; j++)

		{

			blocks[j] = 0;

		}

		for (i = 0; i < string.length(); i++)

		{

			// Packs chars four per word, the earliest in the lowest byte; a 5-char string fills
			// word 0 and the low byte of word 1.
			blocks[i >> 2] |= string.charAt(i) << i % 4 * 8;

		}

		// After the loop i equals the length, so the 0x80 end marker lands in the byte right after
		// the last char.
		blocks[i >> 2] |= 0x80 << i % 4 * 8;

		// The length in bits goes in the second-to-last word of the final block; the last word is
		// left at 0.
		blocks[blockCount * 16 - 2] = string.length() * 8;

		return blocks;

	}

	private int addUnsigned(int lhs, int rhs)

	{

		// Adds the low 31 bits of each operand, then XORs in both sign bits, which gives the same
		// wrap-around sum as plain int addition.
		return (lhs & 0x7FFFFFFF) + (rhs & 0x7FFFFFFF) ^ lhs & 0x80000000

				^ rhs & 0x80000000;

	}

	private int rotateLeft(int value, int amount)

	{

		// Uses >>> so the bits shifted out on the left come back in on the right without sign
		// extension.
		return value << amount | value >>> 32 - amount;

	}

	private int md5Op(int f, int a, int b, int x, int s, int t)

	{

		// One MD5 step: b + rotl(a + f + x + t, s), where f is the mixing function of b, c and d
		// for the current round.
		return addUnsigned(

				rotateLeft(addUnsigned(addUnsigned(a, f), addUnsigned(x, t)), s),

				b);

	}

	private int ffRound(int a, int b, int c, int d, int x, int t1, int t2)

	{

		int f = (b & c) | (~b & d);

		return md5Op(f, a, b, x, t1, t2);

	}

	private int ggRound(int a, int b, int c, int d, int x, int t1, int t2)

	{

		int f = (b & d) | (c & ~d);

		return md5Op(f, a, b, x, t1, t2);

	}

	private int hhRound(int a, int b, int c, int d, int x, int t1, int t2)

	{

		int f = b ^ c ^ d;

		return md5Op(f, a, b, x, t1, t2);

	}

	private int iiRound(int a, int b, int c, int d, int x, int t1, int t2)

	{

		int f = c ^ (b | ~d);

		return md5Op(f, a, b, x, t1, t2);

	}

	public String hash(String input)

	{

		int[] x = toWordArray(input);

		// The standard MD5 starting values of the four state words.
		int a = 1732584193, b = -271733879, c = -1732584194, d = 271733878;

		for (int k = 0; k < x.length; k += 16)

		{

			// Keeps the state from before this block so it can be added back after the 64 steps.
			int aa = a, bb = b, cc = c, dd = d;

			// Each step updates the next variable in the order a, d, c, b, passing the others
			// rotated, with the message word and shift that MD5 fixes for that step.
			a = ffRound(a, b, c, d, x[k + 0], 7, -680876936);

			d = ffRound(d, a, b, c, x[k + 1], 12, -389564586);

			c = ffRound(c, d, a, b, x[k + 2], 17, 606105819);

			b = ffRound(b, c, d, a, x[k + 3], 22, -1044525330);

			a = ffRound(a, b, c, d, x[k + 4], 7, -176418897);

			d = ffRound(d, a, b, c, x[k + 5], 12, 1200080426);

			c = ffRound(c, d, a, b, x[k + 6], 17, -1473231341);

			b = ffRound(b, c, d, a, x[k + 7], 22, -45705983);

			a = ffRound(a, b, c, d, x[k + 8], 7, 1770035416);

			d = ffRound(d, a, b, c, x[k + 9], 12, -1958414417);

			c = ffRound(c, d, a, b, x[k + 10], 17, -42063);

			b = ffRound(b, c, d, a, x[k + 11], 22, -1990404162);

			a = ffRound(a, b, c, d, x[k + 12], 7, 1804603682);

			d = ffRound(d, a, b, c, x[k + 13], 12, -40341101);

			c = ffRound(c, d, a, b, x[k + 14], 17, -1502002290);

			b = ffRound(b, c, d, a, x[k + 15], 22, 1236535329);

			a = ggRound(a, b, c, d, x[k + 1], 5, -165796510);

			d = ggRound(d, a, b, c, x[k + 6], 9, -1069501632);

			c = ggRound(c, d, a, b, x[k + 11], 14, 643717713);

			b = ggRound(b, c, d, a, x[k + 0], 20, -373897302);

			a = ggRound(a, b, c, d, x[k + 5], 5, -701558691);

			d = ggRound(d, a, b, c, x[k + 10], 9, 38016083);

			c = ggRound(c, d, a, b, x[k + 15], 14, -660478335);

			b = ggRound(b, c, d, a, x[k + 4], 20, -405537848);

			a = ggRound(a, b, c, d, x[k + 9], 5, 568446438);

			d = ggRound(d, a, b, c, x[k + 14], 9, -1019803690);

			c = ggRound(c, d, a, b, x[k + 3], 14, -187363961);

			b = ggRound(b, c, d, a, x[k + 8], 20, 1163531501);

			a = ggRound(a, b, c, d, x[k + 13], 5, -1444681467);

			d = ggRound(d, a, b, c, x[k + 2], 9, -51403784);

			c = ggRound(c, d, a, b, x[k + 7], 14, 1735328473);

			b = ggRound(b, c, d, a, x[k + 12], 20, -1926607734);

			a = hhRound(a, b, c, d, x[k + 5], 4, -378558);

			d = hhRound(d, a, b, c, x[k + 8], 11, -2022574463);

			c = hhRound(c, d, a, b, x[k + 11], 16, 1839030562);

			b = hhRound(b, c, d, a, x[k + 14], 23, -35309556);

			a = hhRound(a, b, c, d, x[k + 1], 4, -1530992060);

			d = hhRound(d, a, b, c, x[k + 4], 11, 1272893353);

			c = hhRound(c, d, a, b, x[k + 7], 16, -155497632);

			b = hhRound(b, c, d, a, x[k + 10], 23, -1094730640);

			a = hhRound(a, b, c, d, x[k + 13], 4, 681279174);

			d = hhRound(d, a, b, c, x[k + 0], 11, -358537222);

			c = hhRound(c, d, a, b, x[k + 3], 16, -722521979);

			b = hhRound(b, c, d, a, x[k + 6], 23, 76029189);

			a = hhRound(a, b, c, d, x[k + 9], 4, -640364487);

			d = hhRound(d, a, b, c, x[k + 12], 11, -421815835);

			c = hhRound(c, d, a, b, x[k + 15], 16, 530742520);

			b = hhRound(b, c, d, a, x[k + 2], 23, -995338651);

			a = iiRound(a, b, c, d, x[k + 0], 6, -198630844);

			d = iiRound(d, a, b, c, x[k + 7], 10, 1126891415);

			c = iiRound(c, d, a, b, x[k + 14], 15, -1416354905);

			b = iiRound(b, c, d, a, x[k + 5], 21, -57434055);

			a = iiRound(a, b, c, d, x[k + 12], 6, 1700485571);

			d = iiRound(d, a, b, c, x[k + 3], 10, -1894986606);

			c = iiRound(c, d, a, b, x[k + 10], 15, -1051523);

			b = iiRound(b, c, d, a, x[k + 1], 21, -2054922799);

			a = iiRound(a, b, c, d, x[k + 8], 6, 1873313359);

			d = iiRound(d, a, b, c, x[k + 15], 10, -30611744);

			c = iiRound(c, d, a, b, x[k + 6], 15, -1560198380);

			b = iiRound(b, c, d, a, x[k + 13], 21, 1309151649);

			a = iiRound(a, b, c, d, x[k + 4], 6, -145523070);

			d = iiRound(d, a, b, c, x[k + 11], 10, -1120210379);

			c = iiRound(c, d, a, b, x[k + 2], 15, 718787259);

			b = iiRound(b, c, d, a, x[k + 9], 21, -343485551);

			a = addUnsigned(a, aa);

			b = addUnsigned(b, bb);

			c = addUnsigned(c, cc);

			d = addUnsigned(d, dd);

		}

		// a is written first, so the digest reads as the bytes of a, b, c and d in order.
		return

		wordToHex(a) + wordToHex(b) + wordToHex(c) + wordToHex(d);

	}

}
