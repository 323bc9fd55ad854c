/*
 * Each request goes through handle, which splits the raw query into decoded parameters and answers
 * 401 if the token is missing or empty. Otherwise, paths ending in calculateroute.json or
 * calculatematrix.json go on with a speed looked up from the second ';' field of mode, and other
 * paths get 404. Both builders turn "lat,lon" values into geodesic metres and divide by that speed
 * for the time. The matrix pairs start0, start1… with destination0, destination1…, each list
 * stopping at its first missing index, and adds up their traffic element counts. Any
 * IllegalArgumentException, including an unparsable number, becomes a 400 whose JSON body carries
 * its message.
 */
package routingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the routing web service, not the service itself: on 127.0.0.1, at the port given
 * as argument, it answers .../calculateroute.json and .../calculatematrix.json GET requests with
 * the geodesic distance between the given points and the time at a fixed speed for the transport
 * type named in the mode parameter. It knows no roads, traffic, tolls or links; it counts one
 * traffic element per started kilometre.
 */
public class RoutingService
{
    // metres per second for each transport type
    private static final Map<String, Double> SPEEDS = Map.of("car", 13.9, "truck", 11.1,
            "publicTransport", 8.3, "bicycle", 4.2, "pedestrian", 1.4);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(final String[] args) throws IOException
    {
        final HttpServer ptrServer = start(Integer.parseInt(args[0]));
        System.out.println("Routing service stand-in: http://127.0.0.1:"
                + ptrServer.getAddress().getPort() + "/routing/6.2/");
    }

    public static HttpServer start(final int iPort) throws IOException
    {
        final HttpServer ptrServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
        ptrServer.createContext("/", RoutingService::handle);
        ptrServer.start();
        return ptrServer;
    }

    private static void handle(final HttpExchange ptrExchange) throws IOException
    {
        int iStatus = 200;
        String strBody;
        try
        {
            final Map<String, String> mapParams = new HashMap<String, String>();
            final String strQuery = ptrExchange.getRequestURI().getRawQuery();
            for (final String strParam : (strQuery == null) ? new String[0] : strQuery.split("&"))
            {
                final String[] straParam = strParam.split("=", 2);
                mapParams.put(straParam[0], (straParam.length > 1)
                        ? URLDecoder.decode(straParam[1], StandardCharsets.UTF_8) : "");
            }
            final String strPath = ptrExchange.getRequestURI().getPath();
            if ((mapParams.get("token") == null) || mapParams.get("token").isEmpty())
            {
                iStatus = 401;
                strBody = "{\"error\":\"token missing\"}";
            } else if (strPath.endsWith("/calculateroute.json"))
            {
                strBody = calculateRoute(mapParams, speed(mapParams));
            } else if (strPath.endsWith("/calculatematrix.json"))
            {
                strBody = calculateMatrix(mapParams, speed(mapParams));
            } else
            {
                iStatus = 404;
                strBody = "{\"error\":\"unknown request\"}";
            }
        } catch (final IllegalArgumentException e)
        {
            iStatus = 400;
            final ObjectNode ptrError = MAPPER.createObjectNode();
            ptrError.put("error", e.getMessage());
            strBody = ptrError.toString();
        }
        final byte[] aBody = strBody.getBytes(StandardCharsets.UTF_8);
        ptrExchange.getResponseHeaders().set("Content-Type", "application/json");
        ptrExchange.sendResponseHeaders(iStatus, aBody.length);
        try (OutputStream ptrOut = ptrExchange.getResponseBody())
        {
            ptrOut.write(aBody);
        }
    }

    // mode is "routeMode;transportType;traffic:trafficMode;"
    private static double speed(final Map<String, String> mapParams)
    {
        final String[] straMode = String.valueOf(mapParams.get("mode")).split(";");
        final Double dSpeed = (straMode.length > 1) ? SPEEDS.get(straMode[1]) : null;
        if (dSpeed == null)
        {
            throw new IllegalArgumentException("unknown mode " + mapParams.get("mode"));
        }
        return dSpeed;
    }

    // metres between two "lat,lon" values
    private static double distance(final String strFrom, final String strTo)
    {
        final double[] aFrom = coordinate(strFrom);
        final double[] aTo = coordinate(strTo);
        final double dDistance = DistanceUtils.getGeodesicDistanceInMeterWGS(aFrom[0], aFrom[1], aTo[0], aTo[1]);
        if (dDistance < 0)
        {
            throw new IllegalArgumentException("no route from " + strFrom + " to " + strTo);
        }
        return dDistance;
    }

    private static double[] coordinate(final String strLatLon)
    {
        final String[] straLatLon = String.valueOf(strLatLon).split(",");
        if (straLatLon.length != 2)
        {
            throw new IllegalArgumentException("coordinate expected as lat,lon: " + strLatLon);
        }
        return new double[] { Double.parseDouble(straLatLon[0]), Double.parseDouble(straLatLon[1]) };
    }

    private static long trafficElements(final double dDistance)
    {
        return (long) Math.ceil(dDistance / 1000);
    }

    private static void putTrafficElements(final ObjectNode ptrMetaInfo, final String strArray, final long lCount)
    {
        final ObjectNode ptrData = ptrMetaInfo.putArray(strArray).addObject();
        ptrData.put("key", "CurrentTrafficElementsCount");
        ptrData.put("value", Long.toString(lCount));
    }

    private static String calculateRoute(final Map<String, String> mapParams, final double dSpeed)
    {
        final double dDistance = distance(mapParams.get("waypoint0"), mapParams.get("waypoint1"));
        final ObjectNode ptrRoot = MAPPER.createObjectNode();
        final ObjectNode ptrResponse = ptrRoot.putObject("response");
        putTrafficElements(ptrResponse.putObject("metaInfo"), "additionalData", trafficElements(dDistance));
        final ObjectNode ptrSummary = ptrResponse.putArray("route").addObject().putObject("summary");
        ptrSummary.put("distance", dDistance);
        ptrSummary.put("trafficTime", dDistance / dSpeed);
        ptrSummary.put("baseTime", dDistance / dSpeed);
        return ptrRoot.toString();
    }

    private static String calculateMatrix(final Map<String, String> mapParams, final double dSpeed)
    {
        final ObjectNode ptrRoot = MAPPER.createObjectNode();
        final ObjectNode ptrResponse = ptrRoot.putObject("Response");
        final ArrayNode ptrEntries = ptrResponse.putArray("MatrixEntry");
        long lTrafficElements = 0;
        for (int s = 0; mapParams.containsKey("start" + s); s++)
        {
            for (int d = 0; mapParams.containsKey("destination" + d); d++)
            {
                final double dDistance = distance(mapParams.get("start" + s), mapParams.get("destination" + d));
                lTrafficElements += trafficElements(dDistance);
                final ObjectNode ptrEntry = ptrEntries.addObject();
                ptrEntry.put("StartIndex", s);
                ptrEntry.put("DestinationIndex", d);
                final ObjectNode ptrSummary = ptrEntry.putObject("Route").putObject("Summary");
                ptrSummary.put("Distance", dDistance);
                ptrSummary.put("BaseTime", dDistance / dSpeed);
            }
        }
        if (ptrEntries.size() == 0)
        {
            throw new IllegalArgumentException("start0 and destination0 expected");
        }
        putTrafficElements(ptrResponse.putObject("MetaInfo"), "AdditionalData", lTrafficElements);
        return ptrRoot.toString();
    }
}
