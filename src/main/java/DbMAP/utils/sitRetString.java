package DbMAP.utils;

/**
 * Cursor over a '|' separated reply for sitHttpReader.nextToken: rest is the rest of the string
 * and left the count of characters left (negative once past the end).
 */
class sitRetString
{
	String rest;
	int left;
}
