/*
 * A payment with id, secure id, amount and status; PaymentService.getPayment takes a secure id in
 * its path.
 */
package ru.drasazo.marketplace.model.payment;

public class Payment {

    private long id;
    private String secureId;
    private long amount;
    private String status;

    public String getSecureId() {
        return secureId;
    }

    public long getAmount() {
        return amount;
    }
}
