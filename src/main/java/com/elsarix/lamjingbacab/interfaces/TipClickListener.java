package com.elsarix.lamjingbacab.interfaces;

/**
 * Callback for a tap on a tip: the amount added, or "0" when none is.
 */
public interface TipClickListener {
    void onTipClickListener(String tipAmount);
}
