package ru.drasazo.marketplace.model.payment;

/**
 * Decoded by Retrofit's own Gson: the JSON keys are the field names as written.
 */
public class PaymentInfo {

    private String paymentUrl;
    private long amount;
    private String status;

    public String getStatus() {
        return status;
    }
}
