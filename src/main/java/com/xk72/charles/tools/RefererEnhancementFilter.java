/*
 * Adds a Referer header to requests for .swf files that arrive without one, naming the HTML page
 * that mentioned them. As HTML responses stream through receivingResponseBody, the decoded body is
 * collected for each event and scanned for names ending in .swf. Each .swf URL, resolved against
 * the page URL, is stored in the shared referers map. receivedRequestHeader then looks up the
 * request URL in that map and adds the page URL as the Referer. receivedResponseHeader requests
 * decoded bodies, so the scan works on plain text.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.PatternCache;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RefererEnhancementFilter extends ProxyAdapter implements CharlesToolFilter {

/**
 * Event attribute key for the body text collected so far for one response.
 */
private static final String SWF_BODY_ATTRIBUTE = "charles.SwfReferer.body";
/**
 * Limits the body text kept between chunks, while still letting a .swf name that is split across
 * two chunks be found.
 */
private static final int MAX_BODY_LENGTH = 2048;

/**
 * Keyed by the string form of the .swf URL; entries are only added, and a later page that mentions
 * the same .swf replaces the earlier referer.
 */
private final Map<String, URL> referers = new ConcurrentHashMap<>();

private RefererEnhancementTool tool;

public RefererEnhancementFilter(RefererEnhancementTool tool) {
  super();
}

  @Override
  public void update(Configuration config) {
  }
  
  public void receivedRequestHeader(ProxyEvent event) {
    
    // Already got a referer?
    if (event.getRequestHeader().get("Referer") != null) {
      // An existing Referer is left untouched.
      return;
    }
    
    // Do we know this url?
    URL url;
    try {
      url = event.toURL();
    } catch (Exception ex) {
      if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
        RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + event + "\": " + ex);
      }
      return;
    }

    if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
      RefererEnhancementTool.logger.finer("Looking up: " + url);
    }
    
    // Do we have a referer for this url?
    URL referer = referers.get(url.toString());
    // Only an exact string match on the full URL finds a referer, so a different query string
    // misses.
    if (referer != null) {
      event.getRequestHeader().addField("Referer", referer.toString());
    }
  }
  
  public void receivedResponseHeader(ProxyEvent event) {
    event.setWantResponseBodyDecoded();
  }

  public void receivingResponseBody(ProxyEvent event, byte[] buffer, int size) {
    
    // Looking for an html file?
    String contentType = ContentTypes.getMimeType(event.getResponseHeader());
    if (contentType != null && contentType.equals("text/html")) {
      
      // Get the body so far
      StringBuffer body = (StringBuffer)event.getAttribute(SWF_BODY_ATTRIBUTE);
      if (body == null) {
        body = new StringBuffer();
        event.setAttribute(SWF_BODY_ATTRIBUTE, body);
      }

      URL url;
      try {
        url = event.toURL();
      } catch (Exception ex) {
        if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
          RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + event + "\": " + ex);
        }
        return;
      }

      // Add the incoming data
      body.append(new String(buffer, 0, size));
      // Captures a run of characters without '=', quotes or angle brackets that ends in .swf and
      // is followed by a quote, whitespace or '>'; for example, src="flash/movie.swf" captures
      // flash/movie.swf, which is resolved against the page URL.
      Matcher m = PatternCache.getPattern("([^=\"'<>]+\\.swf)[\"'\\s>]", Pattern.CASE_INSENSITIVE).matcher(body.toString());
      // The whole kept buffer is rescanned on every chunk, so a match may be stored again; the put
      // simply overwrites the same entry.
      while (m.find()) {
        String match = m.group(1);
        try {
          URL swf = new URL(url, match);
          if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
            RefererEnhancementTool.logger.finer("Storing: " + swf);
          }
          referers.put(swf.toString(), event.toURL());
        } catch (Exception ex) {
          if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
            RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making swf url from \"" + match + "\": " + ex);
          }
        }
      }
      
      // Too much saved?  Discard
      if (body.length() > MAX_BODY_LENGTH) {
        // Keeps only the last 2048 characters; for example, with 3000 characters buffered the
        // first 952 are deleted.
        body.delete(0, body.length() - MAX_BODY_LENGTH);
      }
    }
  }
  
  public int getOrder() {
    return RefererEnhancementTool.defaultOrder;
  }
  
}
