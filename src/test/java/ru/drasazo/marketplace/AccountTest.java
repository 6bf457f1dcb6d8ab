/*
 * Checks the account calls of NetworkApi end to end against the Backend server that ApiTest
 * starts: sign-up and code confirmation, reading and renaming the user, adding, defaulting and
 * deleting payment options, the bonus log, and how unusual server answers are read. Most tests
 * sign in a fresh random phone through ApiTest.signIn, so they share no customer.
 */
package ru.drasazo.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import ru.drasazo.marketplace.model.User;
import ru.drasazo.marketplace.model.payment.PaymentOption;

public class AccountTest extends ApiTest {

    @Test
    public void registerPhoneGivesAnInactiveUserUntilTheCodeIsConfirmed() {
        User user = await(api.registerPhone("+79991112233"));
        assertNotNull(user.getToken());
        // Before the code is confirmed the token already exists but the user is not active.
        assertFalse(user.isActive());
    }

    @Test
    public void confirmCodeActivatesTheUserAndRefusesAWrongCode() {
        User user = signIn();
        assertTrue(user.isActive());
        // Registering an already confirmed phone again returns an active user.
        assertTrue(await(api.registerPhone(user.getPhone())).isActive());
        // await fails through assertNoErrors with an AssertionError when the call errors, so this
        // checks that a wrong code makes the observable fail.
        assertThrows(AssertionError.class, () -> await(api.confirmCode(user.getPhone(), "0000")));
    }

    @Test
    public void getUserAndSetUserName() {
        User user = signIn();
        assertEquals(user.getPhone(), await(api.getUser(user.getToken())).getPhone());
        User named = await(api.setUserName("Anna", user.getToken()));
        assertEquals("Anna", named.getName());
        assertEquals(user.getToken(), named.getToken());
        // A newly named customer's payment method reads as "cash".
        assertEquals("cash", named.getPaymentMethod());
    }

    @Test
    public void paymentOptions() {
        String token = signIn().getToken();
        PaymentOption card = await(api.addPayment(token, "card", "bank_card", "transient", "4242"));
        // The null transient token and binding id are left out of the form by Retrofit.
        long cash = await(api.addPayment(token, "cash", "cash", null, null)).getId();
        await(api.setDefaultPayment(cash, token));
        // With cash made default and the card deleted, one option remains and it must be the
        // default.
        await(api.deletePayment(card.getId(), token));
        List<PaymentOption> options = await(api.getPaymentOptions(token));
        assertEquals(1, options.size());
        assertTrue(options.get(0).isDefault());
    }

    @Test
    public void getBonusesLog() {
        assertEquals("+100 welcome bonus\n", await(api.getBonusesLog(signIn().getToken())));
    }

    @Test
    public void answersWithoutATokenOrActiveStatusOrWithNullFields() throws Exception {
        for (String answer : new String[]{"{}", "{'auth_token': {}}"}) {
            // crafted answers only this path and sends every other path to a fresh Backend, and it
            // renews the api so the next call reaches the new server.
            crafted("/sessions", answer);
            // Neither an empty object nor an auth_token without a token yields a user; the call
            // emits null rather than failing.
            assertNull(await(api.registerPhone("+79991112233")));
        }
        // Status matching is case-sensitive, so "Active" leaves the user inactive.
        crafted("/sessions", "{'auth_token': {'token': 't', 'status': 'Active'}}");
        assertFalse(await(api.registerPhone("+79991112233")).isActive());
        crafted("/client", "{'client': {'id': null, 'name': null, 'phone': null}}");
        User user = await(api.setUserName("Anna", "t"));
        // Through this path a null id reads as 0 and a null name as null, without an error.
        assertEquals(0, user.getId());
        assertNull(user.getName());
    }
}
