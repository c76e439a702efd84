/*
 * Serializable summary of one driving record, holding scores, distance, minutes, speed and fuel
 * figures, Diagnostics, and the start and end stamps StDrive and EdDrive. isSameData compares two
 * summaries field by field. Two static helpers parse the yyyyMMddHHmmss stamps and render them as
 * a single time or as a range. getDateString returns that text, and setDate writes the same text
 * into a TextView.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.text.TextUtils;
import android.widget.TextView;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SafeCoinMain extends BaseJsonObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public String StDrive;
    public String EdDrive;
    public int SafeScore;
    public int DangerScore;
    public int Mission;
    public int AvgSpeed;
    public long Distance;
    public long DriveMin;
    public int DriveScore;
    public long QuickInc;
    public long QuickDec;
    public int OverSpeed;
    public int HighwayRate;
    public int ComplianceRate;
    public int AvgFuel;
    public int FuelCost;
    public String Diagnostics;

    /**
     * Compares all 17 fields. Strings are compared by calling equals on the argument's StDrive,
     * EdDrive and Diagnostics, so those three must be non-null. A null argument returns false.
     */
    public boolean isSameData(SafeCoinMain data){
        if(data == null)
            return false;

        if (data.StDrive.equals(StDrive) && data.EdDrive.equals(EdDrive) && data.SafeScore == SafeScore && data.DangerScore == DangerScore && data.Mission == Mission
                && data.DriveScore == DriveScore && data.Distance == Distance && data.DriveMin == DriveMin && data.AvgSpeed == AvgSpeed
                && data.HighwayRate == HighwayRate && data.ComplianceRate == ComplianceRate && data.QuickInc == QuickInc && data.QuickDec == QuickDec && data.OverSpeed == OverSpeed
                && data.AvgFuel == AvgFuel && data.FuelCost == FuelCost && data.Diagnostics.equals(Diagnostics))
            return true;

        return false;
    }

    public static String getDateString(String stDrive, String edDrive){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date startDate = null, endDate = null;
        // Branch for a start stamp with no end: it yields one formatted time, or an empty string
        // if the start cannot be parsed.
        if(TextUtils.isEmpty(edDrive) && !TextUtils.isEmpty(stDrive)){
            try {
                startDate = formatter.parse(stDrive);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return startDate == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.KOREA).format(startDate);
        }else{
            String dateString = "";
            // Both stamps are parsed before anything is appended, so a parse failure on either one
            // returns an empty string.
            try {
                startDate = formatter.parse(stDrive);
                endDate = formatter.parse(edDrive);

                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.KOREA);
                dateString += formatter1.format(startDate) + " ~ ";

                // same day: show only the end time
                if(startDate.getYear() == endDate.getYear() && startDate.getMonth() == endDate.getMonth() && startDate.getDate() == endDate.getDate()){
                    formatter1 = new SimpleDateFormat("HH:mm", Locale.KOREA);
                }
                dateString += formatter1.format(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return dateString;
        }
    }

    /**
     * Same rendering as getDateString, written straight into textView. When there is no end stamp
     * and the start is empty or unparsable, or when the pair fails to parse, the view's current
     * text is left unchanged.
     */
    public static void setDate(TextView textView, String stDrive, String edDrive){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date startDate = null, endDate = null;
        if(TextUtils.isEmpty(edDrive)){
            if(!TextUtils.isEmpty(stDrive)){
                try {
                    startDate = formatter.parse(stDrive);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(startDate != null) textView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.KOREA).format(startDate));
            }
        }else{
            try {
                startDate = formatter.parse(stDrive);
                endDate = formatter.parse(edDrive);

                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.KOREA);
                String dateString = formatter1.format(startDate) + " ~ ";

                // same day: show only the end time
                if(startDate.getYear() == endDate.getYear() && startDate.getMonth() == endDate.getMonth() && startDate.getDate() == endDate.getDate()){
                    formatter1 = new SimpleDateFormat("HH:mm", Locale.KOREA);
                }
                dateString += formatter1.format(endDate);
                textView.setText(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
