/*
 * Callback through which a coupon list hands a tapped coupon's code to its host.
 */
package com.elsarix.lamjingbacab.views.PromoCode;

public interface onClickPromoCodeListener {
     void onClickPromo(String promoCode);
}
