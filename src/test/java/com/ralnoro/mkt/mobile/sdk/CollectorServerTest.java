package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tagserver.TagServer;

/** The collector against the tag-server stand-in, started on a free port that the test gives the collector. */
@RunWith(RobolectricTestRunner.class)
public class CollectorServerTest {

    private SASCollector collector;
    private TagServer server;
    private String deviceId;
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        collector = SASCollector.getInstance();
        collector.initialize(app);
        collector.setEventCallback(delivered::add);
        deviceId = collector.getDeviceID();
        server = TagServer.start(collector.getTagServer());
        collector.setTagServer(server.url());
    }

    @After
    public void tearDown() throws InterruptedException {
        CollectorTestServer.shutdown(collector); // the next initialize must not find the ending event manager
        collector.setEventCallback(null);
        server.stop();
    }

    @Test
    public void appEventsReachTheServerDecoratedAndAreReportedDelivered() throws Exception {
        SASCollectorEvent event = new SASCollectorEvent("purchase");
        event.addAttribute("item", "kit");
        event.addCartItem(Collections.singletonMap("sku", "k-1"));
        collector.addAppEvent(event);
        MobileEvent purchase = awaitServerEvents(1).get(0);
        awaitTrue(() -> delivered.size() == 1);
        collector.addAppEvents(Arrays.asList(new SASCollectorEvent("view"), new SASCollectorEvent("share")));
        List<MobileEvent> events = awaitServerEvents(3);

        assertEquals(deviceId, purchase.getDeviceId());
        assertEquals("test.app", purchase.getAppId());
        assertEquals("kit", purchase.getEventDetail("item"));
        assertEquals("[{\"sku\":\"k-1\"}]", purchase.getEventDetail("cart_items"));
        assertEquals("ns|nl", purchase.getEventDetail("flags"));
        assertEquals("test.app/", purchase.getEventDetail("uri"));
        assertEquals("android", purchase.getEventDetail("mobile_platform"));
        MobileEvent view = events.get(1);
        assertEquals("view", view.getEventType());
        assertEquals("share", events.get(2).getEventType());
        assertNull(view.getEventDetail("flags"));
        assertEquals(purchase.getLoadId(), view.getLoadId());
        assertEquals(purchase.getcsi(), view.getcsi());
        awaitTrue(() -> delivered.size() == 3);
        assertEquals(Arrays.asList("purchase", "view", "share"), delivered);
    }

    @Test
    public void eventsWaitOfflineWhileTheServerIsDownThenArriveOldestFirstWithoutTooOldOnes() throws Exception {
        server.stop();
        collector.addAppEvent("first", null);
        awaitStored(1);
        collector.addAppEvent("second", null);
        awaitStored(2);
        MobileEvent old = new MobileEvent("test.app", deviceId, "old", new Date(System.currentTimeMillis() - 61 * 60000L), 0, null, null);
        EventsDataSource ds = EventsDataSource.getInstance();
        synchronized (ds) {
            ds.open();
            ds.addEvents(Collections.singletonList(old)); // stored an hour ago (max.offline.event.age.minutes: 60)
            ds.close();
        }
        assertTrue(mine().isEmpty());

        server.restart();
        collector.addAppEvent("third", null);
        awaitTrue(() -> delivered.size() == 3);
        List<String> types = new ArrayList<>();
        for (MobileEvent event : mine()) {
            types.add(event.getEventType());
        }
        assertEquals(3, types.size());
        assertTrue(types.contains("third"));
        types.remove("third");
        assertEquals(Arrays.asList("first", "second"), types);
        assertEquals(0, CollectorTestServer.storedEvents().size());
    }

    @Test
    public void newPageSendsALoadEventWithItsUri() throws Exception {
        collector.newPage("checkout/cart");
        MobileEvent load = awaitServerEvents(1).get(0);
        assertEquals("load", load.getEventType());
        assertEquals("test.app/checkout/cart", load.getEventDetail("uri"));
        assertEquals("ns|nl", load.getEventDetail("flags"));

        collector.newPage("not a uri"); // refused: no event
        collector.addAppEvent("click", null);
        MobileEvent click = awaitServerEvents(2).get(1);
        assertEquals("click", click.getEventType());
        assertEquals(load.getLoadId(), click.getLoadId());
    }

    @Test
    public void identityReachesTheServerAndCallsBackTrue() throws Exception {
        collector.identity("dana@example.com", SASCollector.IDENTITY_TYPE_EMAIL, (SASCollector.IdentityCallback) results::add);
        assertEquals(true, next());
        IdentityData identity = server.identity(deviceId);
        assertEquals("dana@example.com", identity.getValue());
        assertEquals(SASCollector.IDENTITY_TYPE_EMAIL, identity.getType());
        assertEquals("test.app", identity.getAppId());
        assertEquals("android", identity.getVariables().get("mobile_platform"));
    }

    @Test
    public void identityErrorsCallBackFalseWithTheServerMessageAndRepeatsAreDiscardedOnlyAfterSuccess() throws Exception {
        SASCollector.IdentityCallbackWithMessage callback = (success, message) -> results.add(success + " " + message);
        collector.identity("555-0100", "phone", callback);
        assertEquals("false Remote request failed with error 400, Unknown identity type phone", next());
        collector.identity("555-0100", "phone", callback); // a failed identity is not a repeat
        assertTrue(((String) next()).startsWith("false"));
        assertEquals(2, requests("PUT /devices/" + deviceId + "/identity"));

        collector.identity("c-7", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, callback);
        assertEquals("true Remote request succeeded", next());
        collector.identity("c-7", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, callback);
        assertTrue(((String) next()).startsWith("true Identity event is ignored"));
        collector.identity(" ", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, callback);
        assertEquals("false Identity is called with empty type or value", next());
        assertEquals(3, requests("PUT /devices/" + deviceId + "/identity"));
    }

    @Test
    public void identityWithTypeQueuesAnIdentityEventOnceForARepeat() throws Exception {
        collector.identityWithType("c-8", SASCollector.IDENTITY_TYPE_CUSTOMER_ID);
        collector.identityWithType("c-8", SASCollector.IDENTITY_TYPE_CUSTOMER_ID);
        MobileEvent identity = awaitServerEvents(1).get(0);
        awaitTrue(() -> delivered.size() == 1);
        collector.addAppEvent("after", null);
        awaitServerEvents(2);
        awaitTrue(() -> delivered.size() == 2);
        assertEquals("identity", identity.getEventType());
        assertEquals(SASCollector.IDENTITY_TYPE_CUSTOMER_ID, identity.getEventDetail("logon_type"));
        assertEquals("c-8", identity.getEventDetail("logon_value"));
        assertEquals(Arrays.asList("identity", "after"), delivered);
    }

    @Test
    public void detachIdentityStartsANewSessionAndShutdownAndDetachStops() throws Exception {
        collector.identity("bob@example.com", SASCollector.IDENTITY_TYPE_EMAIL, (SASCollector.IdentityCallback) results::add);
        assertEquals(true, next());
        assertNotNull(server.identity(deviceId));

        collector.detachIdentity(results::add);
        assertEquals(true, next());
        assertNull(server.identity(deviceId));
        assertEquals(Collections.singletonList(false), server.detaches(deviceId));
        MobileEvent focus = awaitServerEvents(1).get(0);
        assertEquals("focus", focus.getEventType());
        assertEquals("ns|nl", focus.getEventDetail("flags"));

        collector.shutdownAndDetachIdentity(results::add);
        assertEquals(true, next());
        assertFalse(collector.isInitialized());
        assertEquals(Arrays.asList(false, false), server.detaches(deviceId));
        assertEquals(1, mine().size());
    }

    @Test
    public void crossChannelDetachAlsoDropsThePushToken() throws Exception {
        InternalSingleton.get().setConfigurationOption("use.cross.channel.detach", "true");
        try {
            collector.registerForMobileMessages("token-1", results::add);
            assertEquals(true, next());
            collector.detachIdentity(results::add);
            assertEquals(true, next());
        } finally {
            InternalSingleton.get().setConfigurationOption("use.cross.channel.detach", "false");
        }
        assertEquals(Collections.singletonList(true), server.detaches(deviceId));
        assertNull(server.pushToken(deviceId));
    }

    @Test
    public void registerForMobileMessagesStoresTheTokenAndTellsWhetherItChanged() throws Exception {
        collector.registerForMobileMessages("token-1", results::add);
        assertEquals(true, next());
        assertEquals("token-1", server.pushToken(deviceId));
        collector.registerForMobileMessages("token-1", results::add);
        assertEquals(false, next());
        collector.registerForMobileMessages("token-2", results::add);
        assertEquals(true, next());
        assertEquals("token-2", server.pushToken(deviceId));
        assertEquals(2, requests("PUT /devices/" + deviceId + "/pushToken"));
    }

    @Test
    public void aTokenTheServerDidNotTakeIsSentAgain() throws Exception {
        server.stop();
        collector.registerForMobileMessages("token-1", results::add);
        assertEquals(false, next());
        server.restart();
        collector.registerForMobileMessages("token-1", results::add);
        assertEquals(true, next());
        assertEquals("token-1", server.pushToken(deviceId));
    }

    @Test
    public void sessionBindingCarriesTheSessionTheServerGave() throws Exception {
        assertNull(collector.getSessionBindingParameter());
        assertNull(collector.getDecoratedWebSessionURL("https://shop.example.com/cart?step=1"));

        collector.addAppEvent("view", null);
        awaitTrue(() -> delivered.size() == 1);
        String value = deviceId.replace("-", "") + "\\*" + server.sessionId(deviceId) + "\\*0\\*\\d+";
        assertTrue(collector.getSessionBindingParameter().matches("_ci_=" + value));
        assertTrue(collector.getDecoratedWebSessionURL("https://shop.example.com/cart?step=1")
                .matches("https://shop\\.example\\.com/cart\\?step=1&_ci_=" + value));
    }

    @Test
    public void aNewSessionStartsAfterTheTimeoutAndNotBefore() throws Exception {
        SessionData session = InternalSingleton.get().getSessionData();
        collector.addAppEvent("a", null);
        MobileEvent a = awaitServerEvents(1).get(0);
        awaitTrue(() -> delivered.size() == 1);
        String first = server.sessionId(deviceId);

        session.setLastEvent(session.getLastEvent() - SessionData.sessionTimeout + 10000); // a pause short of it
        collector.addAppEvent("b", null);
        MobileEvent b = awaitServerEvents(2).get(1);
        awaitTrue(() -> delivered.size() == 2);
        assertNull(b.getEventDetail("flags"));
        assertEquals(a.getcsi(), b.getcsi());
        assertEquals(first, server.sessionId(deviceId));

        session.setLastEvent(session.getLastEvent() - SessionData.sessionTimeout - 1);
        collector.addAppEvent("c", null);
        MobileEvent c = awaitServerEvents(3).get(2);
        awaitTrue(() -> delivered.size() == 3);
        assertEquals("ns|nl", c.getEventDetail("flags"));
        assertNotEquals(a.getcsi(), c.getcsi());
        assertNotEquals(first, server.sessionId(deviceId));
        assertTrue(collector.getSessionBindingParameter().contains("*" + server.sessionId(deviceId) + "*"));
    }

    @Test
    public void aSessionEndsAtItsMaximumLengthEvenWhileEventsGoOn() {
        SessionData session = new SessionData();
        long now = 60 * 60 * 1000;
        session.setLastNewSession(now - SessionData.sessionMax + 1000);
        session.setLastEvent(now - 1000);
        assertFalse(session.isSessionTimeout(now));
        session.setLastNewSession(now - SessionData.sessionMax - 1);
        assertTrue(session.isSessionTimeout(now));
    }

    private Object next() throws InterruptedException {
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    private int requests(String request) {
        return Collections.frequency(server.requests(), request);
    }

    /** The events the server got from this test's device. */
    private List<MobileEvent> mine() {
        List<MobileEvent> mine = new ArrayList<>();
        for (MobileEvent event : server.events()) {
            if (deviceId.equals(event.getDeviceId())) {
                mine.add(event);
            }
        }
        return mine;
    }

    private List<MobileEvent> awaitServerEvents(int count) throws InterruptedException {
        awaitTrue(() -> mine().size() >= count);
        List<MobileEvent> mine = mine();
        assertEquals(count, mine.size());
        return mine;
    }

    private static void awaitStored(int count) throws InterruptedException {
        awaitTrue(() -> CollectorTestServer.storedEvents().size() == count);
    }

    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
