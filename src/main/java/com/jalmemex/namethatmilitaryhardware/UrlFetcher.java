/*
 * Runs as a thread that GETs one URL with caching disabled and collects the body as text, one "\n"
 * per line. Callers start it, wait for it to finish, then read getResult, which is null until run
 * ends. cancel stops the read loop early and leaves whatever was already read.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlFetcher extends Thread {
  
  private String url, result = null;
  private volatile boolean cancelled = false;
  private volatile BufferedReader reader = null;
  
  public UrlFetcher(String url) {
    this.url = url;
  }
  
  /**
   * Sets the flag checked before each readLine, then clears reader after a 2 ms pause.
   */
  public final void cancel() {
    cancelled = true;
    try {
      sleep(2);
    } catch (InterruptedException e) {e.printStackTrace();}
    reader = null;
  }
  
  public final String getResult() {
    return result;
  }
  
  public final void run() {
    StringBuilder sb = new StringBuilder();
    BufferedReader opened = null;
    try {
      URL u = new URL(url); 
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      c.setDefaultUseCaches(false);
      c.setUseCaches(false);
      c.setRequestMethod("GET");
      c.setRequestProperty("Pragma", "no-cache");
      c.setRequestProperty("Cache-Control", "no-cache");
      BufferedInputStream bis = new BufferedInputStream(c.getInputStream(), 8192);
      reader = opened = new BufferedReader(new InputStreamReader(bis), 8192);
      String line = null;
      try {
        while (!cancelled && (line = reader.readLine()) != null) {
          sb.append(line + "\n");
        }
      } 
      catch (NullPointerException e) {
        e.printStackTrace();
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();  
    } 
    catch (IOException e) {
      e.printStackTrace();
      // An I/O failure appends "ioexception" to any partial text, while a malformed URL leaves the
      // result empty.
      sb.append("ioexception");
    }
    finally {

      try {
        // cancel() may have cleared reader, so the reader this run opened is closed.
        if(opened != null) 
          opened.close();
      } catch (IOException e) {e.printStackTrace();}
    }
    result = sb.toString();
  }
  
}
