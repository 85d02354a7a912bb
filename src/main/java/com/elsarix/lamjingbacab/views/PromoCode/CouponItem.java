/*
 * Holds one coupon's content, title and code, set once by the constructor and afterwards only read
 * through the getters, since the class has no setters.
 */
package com.elsarix.lamjingbacab.views.PromoCode;

public class CouponItem {
    private String couponContent;
    private String couponTitle;
    private String couponCode;

    public CouponItem(String couponContent, String couponTitle, String couponCode) {
        this.couponContent = couponContent;
        this.couponTitle = couponTitle;
        this.couponCode = couponCode;
    }

    public String getCouponContent() {
        return couponContent;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
