package com.project.paseapplication.assets;

/**
 * A start time with the number of hours that can be booked from it. The spinner shows toString().
 */
public class TimeModel {

  private int count;
  private String time;

  public TimeModel(int count, String time) {
    this.count = count;
    this.time = time;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String toString() {
    return time;
  }
}
