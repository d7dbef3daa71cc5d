/*
 * Gson model of one booking in the booking-list reply. Each field is filled from the JSON key
 * named in its SerializedName annotation, and the getters only hand those values back to the list
 * adapters and tests.
 */
package com.project.paseapplication.assets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonGetBooking {

  /**
   * This is an Integer, so a key missing from the reply leaves it null. Callers that pass it where
   * an int is expected unbox it.
   */
  @SerializedName("booking_id")
  @Expose
  private Integer bookingId;

  @SerializedName("booking_sum")
  @Expose
  private String bookingSum;

  @SerializedName("field_name")
  @Expose
  private String fieldName;

  @SerializedName("field_img")
  @Expose
  private String fieldImg;

  /** The booking's total, not the price per hour. */
  @SerializedName("field_price")
  @Expose
  private Integer fieldPrice;

  @SerializedName("booking_date_start")
  @Expose
  private String bookingDateStart;

  @SerializedName("booking_date_end")
  @Expose
  private String bookingDateEnd;

  @SerializedName("booking_status")
  @Expose
  private String bookingStatus;

  public Integer getBookingId() {
    return bookingId;
  }

  public String getBookingSum() {
    return bookingSum;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldImg() {
    return fieldImg;
  }

  public Integer getFieldPrice() {
    return fieldPrice;
  }

  public String getBookingDateStart() {
    return bookingDateStart;
  }

  public String getBookingDateEnd() {
    return bookingDateEnd;
  }

  public String getBookingStatus() {
    return bookingStatus;
  }

}
