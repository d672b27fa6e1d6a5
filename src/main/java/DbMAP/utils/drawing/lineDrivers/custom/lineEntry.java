package DbMAP.utils.drawing.lineDrivers.custom;

/**
 * One line recorded by borderedLine, replayed in endJob.
 */
class lineEntry
{
	int x1, y1, x2, y2;
	int lineWidth;

	lineEntry(int x1, int y1, int x2, int y2, int lineWidth)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.lineWidth = lineWidth;
	}
}
