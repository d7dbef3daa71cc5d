/*
 * Gson model for one field entry in the server's JSON. Each @SerializedName maps a snake_case key
 * onto a camelCase member. @Expose keeps each member included when a Gson instance is built to
 * serialize only exposed fields. The getters and setters only read and write the stored values.
 */
package com.project.paseapplication.assets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonGetField {

  /**
   * Integer rather than int, so a missing or null key leaves null instead of 0.
   */
  @SerializedName("field_id")
  @Expose
  private Integer fieldId;

  @SerializedName("field_img")
  @Expose
  private String fieldImg;

  @SerializedName("field_name")
  @Expose
  private String fieldName;

  /**
   * Kept as text, as are size and status, so no numeric parsing or value check happens here.
   */
  @SerializedName("field_people")
  @Expose
  private String fieldPeople;

  /**
   * Null when the JSON lacks a price, and unboxing it into an int would then throw a
   * NullPointerException.
   */
  @SerializedName("field_price")
  @Expose
  private Integer fieldPrice;

  @SerializedName("field_size")
  @Expose
  private String fieldSize;

  @SerializedName("field_status")
  @Expose
  private String fieldStatus;

  public Integer getFieldId() {
    return fieldId;
  }

  public void setFieldId(Integer fieldId) {
    this.fieldId = fieldId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public Integer getFieldPrice() {
    return fieldPrice;
  }

  public void setFieldPrice(Integer fieldPrice) {
    this.fieldPrice = fieldPrice;
  }

  public String getFieldPeople() {
    return fieldPeople;
  }

  public void setFieldPeople(String fieldPeople) {
    this.fieldPeople = fieldPeople;
  }

  public String getFieldSize() {
    return fieldSize;
  }

  public void setFieldSize(String fieldSize) {
    this.fieldSize = fieldSize;
  }

  public String getFieldImg() {
    return fieldImg;
  }

  public void setFieldImg(String fieldImg) {
    this.fieldImg = fieldImg;
  }

  public String getFieldStatus() {
    return fieldStatus;
  }

  public void setFieldStatus(String fieldStatus) {
    this.fieldStatus = fieldStatus;
  }

}
