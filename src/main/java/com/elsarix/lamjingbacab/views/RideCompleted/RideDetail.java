/*
 * Holds the fare and route summary of a completed trip, parsed from a JSON object whose keys the
 * constructor reads one by one. serialise writes the same fields back under matching keys, so its
 * output can be passed along as a string and fed to the constructor again to rebuild the object.
 * Parsing stops at the first missing or mistyped key; fields read before it keep their values, and
 * later ones stay null or at their initial values.
 */
package com.elsarix.lamjingbacab.views.RideCompleted;

import com.elsarix.lamjingbacab.utilities.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PODO class to hold all data comes from server about newly completed trip
 */
public class RideDetail {

    /**
     * Boxed Doubles stay null until parsed, so a getter can return null and callers that
     * concatenate them will show the text null.
     */
    private Double totalFare, runningCharge, waitingCharge, totalWaitingTime, initialWaiting,
            totalFreeWaiting, initialFreeWaiting, discount;

    /**
     * distance starts at 0 and is read last, so it keeps that value whenever parsing fails on any
     * earlier key.
     */
    public String distance = "0", tripFrom, tripTo, driverProfileImage;
    public String payMode;
    public String balancePayStatus;
    private String payableBalance;


    public RideDetail(JSONObject jsonObject) {

        try {
            // Set before anything can throw, so the balance is empty rather than null even when
            // parsing fails, which matters because the activity compares it with the empty string.
            payableBalance = "";

            Constants.makeLog("test1111 : " + jsonObject.toString());

            payMode = jsonObject.getString("pay_mode");
            // balance_pay and balance are read only for e-wallet trips; pay_mode by_ewallet,
            // balance_pay yes and balance 50 give payableBalance 50, while balance_pay no leaves
            // it empty.
            if (payMode.equalsIgnoreCase("by_ewallet")) {
                balancePayStatus = jsonObject.getString("balance_pay");
                if (balancePayStatus.equalsIgnoreCase("yes")) {
                    payableBalance = jsonObject.getString("balance");
                }
            }

            // getDouble also accepts numeric strings, so total_fare sent as "120" parses to 120.0;
            // a non-numeric value throws and ends parsing here.
            totalFare = jsonObject.getDouble("total_fare");
            runningCharge = jsonObject.getDouble("running_charge");
            waitingCharge = jsonObject.getDouble("waiting_charge");
            totalWaitingTime = jsonObject.getDouble("total_waiting_time");
            initialWaiting = jsonObject.getDouble("initial_waiting_time");
            totalFreeWaiting = jsonObject.getDouble("total_free_waiting");
            initialFreeWaiting = jsonObject.getDouble("initial_free_waiting");
            discount = jsonObject.getDouble("discount");
            tripFrom = jsonObject.getString("trip_from");
            tripTo = jsonObject.getString("trip_to");
            driverProfileImage = jsonObject.getString("profile_pic");
            distance = jsonObject.getString("total_distance");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Double getTotalFare() {
        return totalFare;
    }

    public void setTotalFare(Double totalFare) {
        this.totalFare = totalFare;
    }

    public Double getRunningCharge() {
        return runningCharge;
    }

    public void setRunningCharge(Double runningCharge) {
        this.runningCharge = runningCharge;
    }

    public Double getWaitingCharge() {
        return waitingCharge;
    }

    public void setWaitingCharge(Double waitingCharge) {
        this.waitingCharge = waitingCharge;
    }

    public Double getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(Double totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public Double getInitialWaiting() {
        return initialWaiting;
    }

    public void setInitialWaiting(Double initialWaiting) {
        this.initialWaiting = initialWaiting;
    }

    public Double getInitialFreeWaiting() {
        return initialFreeWaiting;
    }

    public void setInitialFreeWaiting(Double initialFreeWaiting) {
        this.initialFreeWaiting = initialFreeWaiting;
    }

    public Double getTotalFreeWaiting() {
        return totalFreeWaiting;
    }

    public void setTotalFreeWaiting(Double totalFreeWaiting) {
        this.totalFreeWaiting = totalFreeWaiting;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }


    public String getPayableBalance() {
        return payableBalance;
    }

    public void setPayableBalance(String payableBalance) {
        this.payableBalance = payableBalance;
    }


    /**
     * Serialise all data
     *
     * @return String
     */
    public String serialise() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("total_fare", totalFare);
            jsonObject.put("running_charge", runningCharge);
            jsonObject.put("waiting_charge", waitingCharge);
            jsonObject.put("total_waiting_time", totalWaitingTime);
            jsonObject.put("initial_waiting_time", initialWaiting);
            jsonObject.put("initial_free_waiting", initialFreeWaiting);
            jsonObject.put("total_free_waiting", totalFreeWaiting);
            jsonObject.put("discount", discount);
            // balance and balance_pay are written every time, but the constructor reads them back
            // only when pay_mode is by_ewallet; a null value, such as balancePayStatus on a
            // non-e-wallet trip, makes put drop the key.
            jsonObject.put("balance", payableBalance);
            jsonObject.put("balance_pay", balancePayStatus);
            jsonObject.put("trip_from", tripFrom);
            jsonObject.put("trip_to", tripTo);
            jsonObject.put("profile_pic", driverProfileImage);
            jsonObject.put("pay_mode", payMode);
            jsonObject.put("total_distance", distance);

        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put, for example with a NaN or infinite Double, makes the method return
            // null instead of a partial string.
            return null;
        }

        return jsonObject.toString();
    }

}
