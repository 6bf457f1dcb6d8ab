/*
 * Robolectric checks on the app as a whole: MyApplication is the application that runs, and each
 * public field of the card-payment R$id and R$string classes names a resource packaged into the
 * app under that same name and type.
 */
package ru.drasazo.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends ApiTest {

    @Test
    public void startsMyApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    }

    @Test
    public void cardPaymentIdsNamePackagedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (String type : new String[]{"id", "string"}) {
            for (Field field : Class.forName("ru.yandex.money.android.R$" + type).getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type, resources.getResourceTypeName(id));
                // String resources must also hold non-empty text; for ids the && stops before
                // getString is called.
                assertFalse(type.equals("string") && resources.getString(id).isEmpty());
                count++;
            }
        }
        // The combined field count of both classes, so adding or dropping a resource in either one
        // changes it.
        assertEquals(57, count);
    }
}
