/*
 * Card-payment parameters: public id, invoice id, amount and currency; only amount is readable.
 */
package ru.drasazo.marketplace.model.payment;

public class CloudPaymentsInfo {

    private String publicId;
    private String invoiceId;
    private long amount;
    private String currency;

    public long getAmount() {
        return amount;
    }
}
