// Stand-in for the Baidu map SDK (outside SDK): a point of interest on the map (no fields are read).
package com.baidu.mapapi.map;

public class MapPoi {
}
