package DbMAP.utils;

/**
 * Cursor over a '|' separated reply for sitHttpReader.nextToken: p is the rest of the string and
 * l the count of characters left (negative once past the end).
 */
class sitRetString
{
	String p;
	int l;
}
