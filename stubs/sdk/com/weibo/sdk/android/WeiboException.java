// Stand-in for the Sina Weibo SDK (outside SDK): an error of the Weibo service.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
