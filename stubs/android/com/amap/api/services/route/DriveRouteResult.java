// Stand-in for AMap search SDK's com.amap.api.services.route.DriveRouteResult (never produced here).
package com.amap.api.services.route;

public class DriveRouteResult {
}
