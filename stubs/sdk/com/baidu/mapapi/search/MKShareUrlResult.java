// Stand-in for the Baidu search SDK (outside SDK): a search result that the stand-in never produces.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
