package com.velvorix.rdf_psf_lite.util;

import net.sf.geographiclib.Geodesic;

/**
 * Stand-in for the map renderer's distance helper, not its own code: it hands on to GeographicLib.
 */
public class DistanceUtils
{
    /**
     * Geodesic distance in metres on the WGS84 ellipsoid, or -1 where none can be computed (e.g. a
     * latitude past 90).
     */
    public static double getGeodesicDistanceInMeterWGS(final double dLat1, final double dLon1,
            final double dLat2, final double dLon2)
    {
        final double dDistance = Geodesic.WGS84.Inverse(dLat1, dLon1, dLat2, dLon2).s12;
        return Double.isNaN(dDistance) ? -1 : dDistance;
    }
}
