package ru.drasazo.marketplace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.drasazo.marketplace.model.User;
import ru.drasazo.marketplace.network.NetworkApi;
import ru.drasazo.marketplace.server.Backend;
import ru.drasazo.marketplace.util.URL;
import rx.Observable;
import rx.observers.TestSubscriber;

/**
 * Runs each test against the backend stand-in, with a NetworkApi made anew for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {

    NetworkApi api;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        renewApi();
    }

    void renewApi() throws ReflectiveOperationException {
        Field instance = NetworkApi.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        api = NetworkApi.get();
    }

    /**
     * A new customer, signed in with the code from the SMS.
     */
    User signIn() {
        String phone = "+7999" + (1000000 + new Random().nextInt(9000000));
        await(api.registerPhone(phone));
        return await(api.confirmCode(phone, phone.substring(phone.length() - 4)));
    }

    /**
     * Points the app at a new server that answers the path ending with pathEnd with json and every
     * other path as the stand-in does.
     */
    MockWebServer crafted(String pathEnd, String json) throws IOException, ReflectiveOperationException {
        Backend backend = new Backend();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith(pathEnd) ? new MockResponse().setBody(json.replace('\'', '"'))
                        : backend.dispatch(request);
            }
        });
        server.start();
        System.setProperty(URL.HOST_PROPERTY, server.url("/").toString());
        renewApi();
        return server;
    }

    /**
     * The first item that the observable emits, letting the main looper run the while.
     */
    static <T> T await(Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        while (subscriber.getCompletions() + subscriber.getOnErrorEvents().size() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }
}
