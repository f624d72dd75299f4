package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import kr.go.tornelin.ansimi.woman.tedpermission.TedPermissionActivity;
import m.client.android.library.core.utils.CommonLibUtil;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private StubServer server;
    private Startup startup;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppHost.signApp();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs Startup until it asks for permissions and gives the permission activity. */
    private TedPermissionActivity startUntilPermissionRequest(Intent launch) {
        startup = Robolectric.buildActivity(Startup.class, launch).setup().get();
        AppHost.waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TedPermissionActivity.class.getName());
        }, 10000);
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertNotNull("permission request", request);
        return Robolectric.buildActivity(TedPermissionActivity.class, request).setup().get();
    }

    @Test
    public void hashCheckAcceptedLeadsToPermissionsThenFrameworkInit() throws Exception {
        TedPermissionActivity permissions = startUntilPermissionRequest(new Intent(app(), Startup.class));
        StubServer.Request hash = server.received("mapi/hash/check.do").get(0);
        assertEquals("200 {\"result\":{\"RTN_CD\":\"0\",\"RTN_RSN\":\"OK\"}}", hash.answer);

        AppHost.answerPermissions(permissions, true);

        assertNotNull("push registration", AppHost.awaitRequest(server, "push/register.do"));
        assertEquals("N", CommonLibUtil.getVariable("IS_EXP"));
        assertEquals("true", CommonLibUtil.getVariableToStorage("KEY_IGNORE_PERMISSION_DEVICE", app()));
    }

    @Test
    public void serverDownShowsNetworkErrorAndFinishes() {
        server.stop();
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        AppHost.waitFor(() -> !AppHost.dialogText().isEmpty(), 10000);
        assertEquals(app().getString(R.string.noti_title2) + ": " + app().getString(R.string.network_error), AppHost.dialogText());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(startup::isFinishing, 1000);
        assertTrue(startup.isFinishing());
    }

    @Test
    public void refusedHashCheckShowsTheReasonAndFinishes() {
        server.route("mapi/hash/check.do", r -> StubServer.Response.json("{\"result\":{\"RTN_CD\":\"-1\",\"RTN_RSN\":\"등록되지 않은 앱\"}}"));
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        AppHost.waitFor(() -> !AppHost.dialogText().isEmpty(), 10000);
        assertEquals(app().getString(R.string.noti_title2) + ": 등록되지 않은 앱", AppHost.dialogText());
        assertNull("no permission request", shadowOf(app()).getNextStartedActivity());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(startup::isFinishing, 1000));
    }

    @Test
    public void deniedPermissionFinishesStartup() {
        TedPermissionActivity permissions = startUntilPermissionRequest(new Intent(app(), Startup.class));
        AppHost.answerPermissions(permissions, false);
        assertTrue(startup.isFinishing());
    }

    private static Intent tagLaunch(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord(Locale.ENGLISH.getLanguage(), text));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app(), Startup.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    @Test
    public void registeredNfcTagAtLaunchRaisesSos() {
        CommonLibUtil.setUserConfigInfomation("KEY_NFC_TAG_ID", "TAG-7", app());
        startUntilPermissionRequest(tagLaunch("TAG-7"));
        assertEquals("NFC", CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", app()));
    }

    @Test
    public void emptyNfcRecordAtLaunchIsIgnored() {
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
        startUntilPermissionRequest(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app(), Startup.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", app()));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_IS_REG_NFC", app()));
        startup.showMsg(new NdefMessage(NdefRecord.createTextRecord("en", "TAG-7")));
        assertEquals("\n\nNdefRecord[0]:\nText: TAG-7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownNfcTagAtLaunchIsStoredForRegistration() {
        CommonLibUtil.setUserConfigInfomation("KEY_NFC_TAG_ID", "TAG-7", app());
        startUntilPermissionRequest(tagLaunch("OTHER"));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", app()));
        assertEquals("OTHER", CommonLibUtil.getUserConfigInfomation("KEY_IDENT_NFC_TAG_ID", app()));
        assertEquals("Y", CommonLibUtil.getUserConfigInfomation("KEY_IS_REG_NFC", app()));
    }
}
