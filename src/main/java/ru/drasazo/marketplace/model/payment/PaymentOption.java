/*
 * A saved payment option; its id is what deletePayment and setDefaultPayment in
 * RegistrationService take.
 */
package ru.drasazo.marketplace.model.payment;

public class PaymentOption {

    private long id;
    private String paymentWay;
    private String title;
    private boolean isDefault;

    public long getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
