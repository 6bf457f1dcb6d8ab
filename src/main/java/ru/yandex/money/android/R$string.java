/*
 * Holds int constants that identify string resources, in the same Android R class form, with only
 * static final fields. Their values are copied into every class that reads them, so those classes
 * must be recompiled if a value changes.
 */
package ru.yandex.money.android;

public final class R$string {
    /**
     * The values run one apart in name order: 0x7f11011c through 0x7f11013c spans 0x20, so the
     * class has 33 entries with no gaps.
     */
    public static final int ym_activity_label = 0x7f11011c;

    public static final int ym_cards_delete_card = 0x7f11011d;

    public static final int ym_cards_pay_another_card = 0x7f11011e;

    public static final int ym_cards_payment_name = 0x7f11011f;

    public static final int ym_cards_payment_options_available = 0x7f110120;

    public static final int ym_cards_payment_sum = 0x7f110121;

    public static final int ym_cards_payment_sum_value = 0x7f110122;

    public static final int ym_csc_back = 0x7f110123;

    public static final int ym_csc_code = 0x7f110124;

    public static final int ym_csc_four = 0x7f110125;

    public static final int ym_csc_front = 0x7f110126;

    /**
     * The name ym_csc_hint also appears in R$id with a different value, 0x7f09024e, so a reference
     * must name its class to get the right constant.
     */
    public static final int ym_csc_hint = 0x7f110127;

    public static final int ym_csc_pay = 0x7f110128;

    public static final int ym_csc_three = 0x7f110129;

    public static final int ym_error_action_try_again = 0x7f11012a;

    public static final int ym_error_action_try_another_card = 0x7f11012b;

    public static final int ym_error_authorization_reject = 0x7f11012c;

    public static final int ym_error_csc_invalid = 0x7f11012d;

    public static final int ym_error_illegal_param_client_id = 0x7f11012e;

    public static final int ym_error_illegal_param_client_id_title = 0x7f11012f;

    public static final int ym_error_illegal_param_csc = 0x7f110130;

    public static final int ym_error_oops_title = 0x7f110131;

    public static final int ym_error_payee_not_found = 0x7f110132;

    public static final int ym_error_payment_refused = 0x7f110133;

    public static final int ym_error_something_wrong_title = 0x7f110134;

    public static final int ym_error_unknown = 0x7f110135;

    public static final int ym_success_card_saved_description = 0x7f110136;

    public static final int ym_success_comment = 0x7f110137;

    public static final int ym_success_save_card = 0x7f110138;

    public static final int ym_success_save_card_description = 0x7f110139;

    public static final int ym_success_saving_card = 0x7f11013a;

    public static final int ym_success_saving_card_description = 0x7f11013b;

    public static final int ym_success_thank_you = 0x7f11013c;
}
