package com.velrevex.iexuetang.hd.xxwkt.activities;

/**
 * The TV terminal's pay screen: the HD screen for the same EXTRA_PAY_OBJECT and results.
 */
public final class TVWePayAliPayActivity extends HDWePayAliPayActivity {
}
