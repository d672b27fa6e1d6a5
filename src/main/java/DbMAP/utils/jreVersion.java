package DbMAP.utils;

/**
 * Version of the running JRE as a two-digit number: 10 plus the version after "1." of the old
 * numbering (13 for 1.3), and 10 plus the feature release from Java 9 on (27 for 17).
 */
public class jreVersion
{
	public static int getVersion()
	{
		return 10 + Runtime.version().feature();
	}
}
