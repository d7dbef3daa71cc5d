/*
 * Gson model of the success replies to the login and cancel requests. MainActivity reads
 * customer_id only when success is true.
 */
package com.project.paseapplication.assets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonGetSuccess {

  @SerializedName("success")
  @Expose
  private Boolean success;

  @SerializedName("customer_id")
  @Expose
  private Integer customerId;

  public Boolean getSuccess() {
    return success;
  }

  public Integer getCustomerId() {
    return customerId;
  }

}
