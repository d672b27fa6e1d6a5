package DbMAP.utils;

/**
 * Static geometry helpers. Geographic coordinates are longitude and latitude in degrees;
 * distances are in metres on a sphere of the mean Earth radius (haversine).
 */
public class Geom
{
	/** mean Earth radius in metres */
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * Direction from (x1,y1) to (x2,y2) in radians, in (-PI, PI], counter-clockwise from the
	 * x axis.
	 */
	public static double angle(double x1, double y1, double x2, double y2)
	{
		return Math.atan2(y2 - y1, x2 - x1);
	}

	/**
	 * Great-circle distance in metres between two points.
	 */
	public static double geoDistance(double lon1, double lat1, double lon2, double lat2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double sLat = Math.sin(dLat / 2);
		double sLon = Math.sin(dLon / 2);
		double a = sLat * sLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sLon * sLon;
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	/**
	 * Longitude of the point on latitude lat, east of lon, whose geoDistance from (lon,lat) is
	 * distance metres (west for a negative distance). The distance must not exceed the largest
	 * one reachable on that latitude, 2*R*asin(cos(lat)); beyond it the result is NaN.
	 */
	public static double geoCalculateLongitudeAtDistance(double lon, double lat, double distance)
	{
		// same-latitude haversine: sin(d/2R) = cos(lat) * sin(dLon/2)
		double sLon = Math.sin(distance / (2 * EARTH_RADIUS)) / Math.cos(Math.toRadians(lat));
		return lon + Math.toDegrees(2 * Math.asin(sLon));
	}
}
