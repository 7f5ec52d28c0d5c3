/*
 * Event "https_request" (code 214) exposing the https-request field as raw text.
 */
package com.norvefen.globalprotect.bean;

final public class HttpsRequestEvent extends GPEvent
{
  public HttpsRequestEvent()
  {
    super("https_request", 214);
  }

  public String getHttpsRequest()
  {
    return getField("https-request");
  }
}
