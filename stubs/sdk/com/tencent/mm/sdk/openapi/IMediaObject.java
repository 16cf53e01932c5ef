// Stand-in for the WeChat SDK (outside SDK): the content of a shared message.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
