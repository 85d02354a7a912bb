package com.elsarix.lamjingbacab.interfaces;

/**
 * Callback for a tap on a tip.
 */
public interface TipClickListener {
    void onTipClickListener();
}
