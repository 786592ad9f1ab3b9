/*
 * Gives servlet subclasses helpers that read request parameters from a Hashtable whose values are
 * String arrays, and that dump request and response headers to the log. Every getter goes through
 * getFirstValue, so a null table, a missing key and an empty array all count as absent and map to
 * null or to the caller's default.
 */
package app.httpserver;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

import app.util.LongParser;
import app.util.Logger2;
import app.util.StringUtils;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract public class HttpParamsHandler extends HttpServlet {
  
  /**
   * The value is treated as Base64 and returned as decoded by StringUtils; an absent parameter
   * returns null without decoding.
   */
  protected String getParam(Hashtable params, String paramName) {
    String value = getFirstValue(params, paramName);
    if (value == null) {
      return null;
    }
    return StringUtils.decodeBase64String(value);
  }

  /**
   * An absent value reaches LongParser.parseOrDefault as null, together with defaultValue.
   */
  protected int getIntParam(Hashtable params, String paramName, int defaultValue) {
    String value = getFirstValue(params, paramName);
    return LongParser.parseOrDefault(value, defaultValue);
  }
  
  protected String getFirstValue(Hashtable params, String item) {
    if (params == null) {
      return null;
    }
    // Only the first element counts, so later values of a repeated parameter are ignored.
    String[] ary = (String[]) params.get(item);
    if (ary == null || ary.length < 1) {
      return null;
    }
    try {
      return (String) ary[0];
    }
    catch (Exception x) {
      return null;
    }
  }
  
  /**
   * Unlike getParam, this returns the value as sent, with no Base64 decoding.
   */
  protected String getParamOrDefault(Hashtable params, String paramName, String defaultValue) {
    String value = getFirstValue(params, paramName);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Does nothing unless Logger2.isLoggable(). tStart is printed in the start marker so this block
   * can be matched with the logResponseHeaders block for the same request. A header with several
   * values is logged one line per value.
   */
  protected void logRequestHeaders(String tag, HttpServletRequest request, long tStart) {
    if (Logger2.isLoggable()) {
      Logger2.info(tag, "  Client Address: " + request.getRemoteAddr() + ":" + request.getRemotePort());
      Logger2.info(tag, "  Request URI: " + request.getRequestURI());
      
      Logger2.info(tag, "  --- START REQUEST HEADERS --- " + tStart + ", METHOD=" + request.getMethod());
      Enumeration hnames = request.getHeaderNames();
      while (hnames.hasMoreElements()) {
        String hname = (String) hnames.nextElement();
        Enumeration hvalues = request.getHeaders(hname);
        while (hvalues.hasMoreElements()) {
          String hvalue = (String) hvalues.nextElement();
          Logger2.info(tag, "  " + hname + ": " + hvalue);
        }
      }
      Logger2.info(tag, "  --- END REQUEST HEADERS ---");
    }
  }

  /**
   * Lists only headers already set on the response when this is called, one line per value.
   */
  protected void logResponseHeaders(String tag, HttpServletResponse response, long tStart) {
    if (Logger2.isLoggable()) {
      Logger2.info(tag, "  --- START RESPONSE HEADERS --- " + tStart);
      Collection names = response.getHeaderNames();
      for (Object name1 : names) {
        String name = (String) name1;
        Collection values = response.getHeaders(name);
        for (Object value1 : values) {
          String value = (String) value1;
          Logger2.info(tag, "  " + name + ": " + value);
        }
      }

      Logger2.info(tag, "  --- END RESPONSE HEADERS ---");
    }
  }

}
