/*
 * Converts a date-time string in the yyyy-MM-dd HH:mm form into a Thai-style display string with
 * an abbreviated Thai month and a Buddhist Era year. It returns the input unchanged when it cannot
 * be parsed.
 */
package com.project.paseapplication.assets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateCovert {
  /** *
   *
   * อ่านค่ามาในรูป
   *      Date ใน MySQL(yyyy-MM-dd HH:mm)
   * เอาท์พุตออกไป
   *     dd mmm yyyy HH:mm
   * **/
  public String getDateCovert(String strDate){
    // Indexed by Calendar.MONTH, which is zero-based, so January picks the first entry.
    String Months [] = {"ม.ค","ก.พ","มี.ค","เม.ย","พ.ค","มิ.ย","ก.ค","ส.ค","ก.ย","ต.ค","พ.ย","ธ.ค"};
    DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm");
    int year     = 0;
    int month    = 0;
    int day      = 0;
    int hour     = 0;
    int min      = 0;

    try {
      Date date = df.parse(strDate);
      Calendar c = Calendar.getInstance();
      c.setTime(date);

      year = c.get(Calendar.YEAR);
      month= c.get(Calendar.MONTH);
      day  = c.get(Calendar.DAY_OF_MONTH);
      hour = c.get(Calendar.HOUR_OF_DAY);
      min  = c.get(Calendar.MINUTE);

    } catch (ParseException e) {
      e.printStackTrace();
      // Falling back to the raw text means callers always get something to show.
      return strDate;
    }

    // For example, "2024-03-05 14:07" gives "05", the fourth month label, 2567 (2024+543) and
    // "14:07".
    return String.format("%02d %s %s %02d:%02d น.",day,Months[month],(year+543),hour,min);
  }
}
