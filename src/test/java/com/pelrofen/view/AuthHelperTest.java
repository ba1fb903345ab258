/*
 * Checks AuthHelper under Robolectric: which keys it refuses, the INTERNET_ERROR it gives when no
 * licence server answers, the facts it reads from fixed positions of a key, the encrypted device
 * id in SharedPreferences, and the navigation-bar check. CommonUtil.code and CommonUtil.webLoginfo
 * are static and shared by every test, so a test sets one before a call when it must see only that
 * call's effect.
 */
package com.pelrofen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.KeyEvent;

import com.pelrofen.scanner.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    /** Dash at index 26: an engine key; expiry hex 0x3FC6F (= 20261231) before the report type 2. */
    private static final String ENGINE_KEY = "ABCDEFGHIJKLMNOPQRST3FC6F2-nop";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nullAndEngineKeysAreRefused() {
        AuthHelper helper = new AuthHelper();
        assertEquals(AuthHelper.ERROR_APP_KEY, helper.initIDCardScan(context, null));
        assertEquals(AuthHelper.ERROR_APP_KEY, helper.initIDCardScanJy(context, null));
        assertEquals(AuthHelper.ERROR_APP_KEY, helper.initIDCardScanJy(context, ENGINE_KEY));

        // Set to success first, so the next assertion proves that the refusal itself writes
        // ERROR_APP_KEY into CommonUtil.code.
        CommonUtil.code = AuthHelper.AUTH_SUCCESS;
        assertEquals(AuthHelper.ERROR_APP_KEY, helper.initIDCardScan(context, ENGINE_KEY));
        assertEquals(AuthHelper.ERROR_APP_KEY, CommonUtil.code);
    }

    @Test
    public void openApiKeyFailsWithoutTheLicenceServer() {
        CommonUtil.webLoginfo = "";
        // No licence server is reachable in the test, so a key that is not an engine key fails
        // with INTERNET_ERROR, and the request it tried is still traced with the key as app_key.
        assertEquals(AuthHelper.INTERNET_ERROR, new AuthHelper().initIDCardScan(context, "short-key"));
        assertEquals(AuthHelper.INTERNET_ERROR, CommonUtil.code);
        assertTrue(CommonUtil.webLoginfo, CommonUtil.webLoginfo.contains("app_key=short-key"));
        // Appending with + to a null field would start the trace with the text null; emptying the
        // field at the start of the test rules that out.
        assertFalse(CommonUtil.webLoginfo.startsWith("null"));
    }

    @Test
    public void keyFactsAreReadFromTheKey() {
        assertEquals("20261231", AuthHelper.getExpireDate(ENGINE_KEY));
        assertEquals("abc", AuthHelper.getVenodrId(ENGINE_KEY));
        assertEquals(2, AuthHelper.getReportType(ENGINE_KEY));

        // The same fields without the dash: the report type is read from index 25, here 3, and no
        // vendor id exists.
        String plainKey = "ABCDEFGHIJKLMNOPQRST3FC6F3";
        assertEquals("20261231", AuthHelper.getExpireDate(plainKey));
        assertNull(AuthHelper.getVenodrId(plainKey));
        assertEquals(3, AuthHelper.getReportType(plainKey));

        // Non-hex characters where the expiry sits give the string error and a report type of -1,
        // while a hex value that does parse, 00001, gives null instead.
        String badKey = "ABCDEFGHIJKLMNOPQRSTxyzxyzx";
        assertEquals("error", AuthHelper.getExpireDate(badKey));
        assertEquals(-1, AuthHelper.getReportType(badKey));
        assertNull(AuthHelper.getExpireDate("ABCDEFGHIJKLMNOPQRST000011"));
    }

    @Test
    public void deviceIdIsStableAndStoredEncrypted() throws Exception {
        AuthHelper helper = new AuthHelper();
        // The engine key is refused, yet the test still expects the device id fetched afterwards
        // to equal sClientId.
        helper.initIDCardScan(context, ENGINE_KEY);
        String id = helper.getDeviceId(context);
        assertEquals(helper.sClientId, id);

        String stored = context.getSharedPreferences("IDCardScanSDK", Context.MODE_PRIVATE)
                .getString("DEVICEID", null);
        // The stored text is the AESEncryptor encoding, not the id itself; because each encoding
        // takes a random IV, only the decoded value can be compared.
        assertNotEquals(id, stored);
        assertEquals(id, AESEncryptor.decode(stored));
    }

    @Test
    public void navigationBarIsAbsentOnlyWithMenuAndBackKeys() {
        // A permanent menu key alone still counts as having a navigation bar. The answer turns
        // false only once an input device also has the back key, and true again when the menu key
        // goes.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        assertTrue(AuthHelper.checkDeviceHasNavigationBar(context));
        ShadowInputManager inputManager = shadowOf(context.getSystemService(InputManager.class));
        inputManager.addInputDevice(InputDeviceBuilder.newBuilder().setId(-1).build());
        inputManager.addInputDeviceKeys(-1, new int[]{KeyEvent.KEYCODE_BACK});
        assertFalse(AuthHelper.checkDeviceHasNavigationBar(context));
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertTrue(AuthHelper.checkDeviceHasNavigationBar(context));
    }
}
