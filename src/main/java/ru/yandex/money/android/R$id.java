/*
 * Holds int constants that identify views, in the form of an Android R class, with no methods or
 * other state. They are static final compile-time constants, so their values are copied into any
 * class that reads them, and a changed value only takes effect once those classes are recompiled.
 */
package ru.yandex.money.android;

public final class R$id {
    public static final int error_view = 0x7f090095;

    public static final int web_view = 0x7f090241;

    /**
     * From ym_actions on, the values rise by one in name order: 0x7f090247 to 0x7f09025c spans
     * 0x15, which gives the 22 ym_ entries.
     */
    public static final int ym_actions = 0x7f090247;

    public static final int ym_cancel = 0x7f090248;

    public static final int ym_card = 0x7f090249;

    public static final int ym_card_container = 0x7f09024a;

    public static final int ym_comment = 0x7f09024b;

    public static final int ym_container = 0x7f09024c;

    public static final int ym_csc = 0x7f09024d;

    public static final int ym_csc_hint = 0x7f09024e;

    public static final int ym_delete = 0x7f09024f;

    public static final int ym_description = 0x7f090250;

    public static final int ym_error = 0x7f090251;

    public static final int ym_error_action = 0x7f090252;

    public static final int ym_error_message = 0x7f090253;

    public static final int ym_error_title = 0x7f090254;

    public static final int ym_pan_fragment = 0x7f090255;

    public static final int ym_pay = 0x7f090256;

    public static final int ym_payment_card_type = 0x7f090257;

    public static final int ym_payment_name = 0x7f090258;

    public static final int ym_payment_sum = 0x7f090259;

    public static final int ym_save_card = 0x7f09025a;

    public static final int ym_success = 0x7f09025b;

    public static final int ym_success_marker = 0x7f09025c;
}
