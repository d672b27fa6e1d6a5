package DbMAP.utils;

import java.util.Base64;

/**
 * Standard Base64, used for the HTTP Basic authorization headers.
 */
class Base64Encoder
{
	static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
