/*
 * Builds full request URLs for the server's PHP endpoints by appending script names and query
 * strings to one base address. Text query values are URL-encoded as UTF-8, while integer ids are
 * appended as they are.
 */
package com.project.paseapplication.assets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Http {

  /** The system property pase.baseurl, when set, points the app at another server. */
  public static final String BASEURL = System.getProperty("pase.baseurl", "https://api.booking.example/json/");

  /**
   * Uses form encoding, so "2024-01-01 10:00" becomes "2024-01-01+10%3A00".
   */
  private static String encodeValue(String value) {
    try {
      return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.getCause());
    }
  }

  public static String login(){
    return BASEURL + "login.php";
  }

  public static String field(String date_start,String date_end) { return BASEURL + "field.php?date_start=" + encodeValue(date_start) + "&date_end=" + encodeValue(date_end); }

  public static String addBooking() { return BASEURL + "add_booking.php"; }

  public static String CancelBooking() { return BASEURL + "cancel_booking.php"; }

  public static String payment() { return BASEURL + "payment.php"; }

  public static String listBooking(int id){ return BASEURL +"list_booking.php?id="+id; }

  public static String history(int id) {
    return BASEURL + "history.php?id=" + id;
  }

  /**
   * The argument is appended without encoding, so callers must pass an already valid relative
   * path.
   */
  public static String webview(String url) { return BASEURL + url; }

}
