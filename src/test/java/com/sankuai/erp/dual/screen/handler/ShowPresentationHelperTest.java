/*
 * Tests that drive the second-screen presentation with ShowPresentationHelper.doAction codes and
 * inspect which panels are visible through the SecondScreens helpers. setUp adds a second display,
 * grants the overlay permission and serves three solid-colour PNGs from a stub HTTP server. The
 * tests cover home (1000), orders (2000/3000/8000), member pushes (5000/9000), screen config
 * (7000), the payment QR (9100) and the cases where nothing can be shown. ConfigState and
 * ScreenPrefs are shared state that some tests set directly or read back.
 */
package com.sankuai.erp.dual.screen.handler;

import static com.sankuai.erp.dual.screen.SecondScreens.layout;
import static com.sankuai.erp.dual.screen.SecondScreens.texts;
import static com.sankuai.erp.dual.screen.SecondScreens.visibleChildren;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sankuai.erp.dual.screen.SecondScreens;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;
import com.sankuai.erp.dual.screen.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.HttpStubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPresentationHelperTest {

    /**
     * These are the ids that visibleChildren reports for the layout's panels. -1 equals
     * View.NO_ID, so it stands for a visible child that has no id, the side banner.
     */
    private static final int ORDER = 4096;
    private static final int HOME_BANNER = 4097;
    private static final int VIP = 4098;
    private static final int SIDE_BANNER = -1;

    /**
     * The logo and banner paths here match those that setUp puts on the stub server.
     */
    public static final String CONFIG = "{\"shopName\":\"美味小馆\",\"logoUrl\":\"http://images.example/logo.png\","
            + "\"banners\":[\"http://images.example/b1.png\",\"http://images.example/b2.png\"]}";
    /**
     * The phone is expected on screen as 138****5678, and the coupon count "2" as "2张".
     */
    public static final String VIP_JSON = "{\"name\":\"张三\",\"phone\":\"13812345678\",\"levelDesc\":\"金卡\","
            + "\"point\":\"120\",\"storedValue\":\"￥50\",\"coupons\":\"2\"}";

    private HttpStubServer images;
    private Application app;

    /**
     * Each dish is added with count x1 and price 18.00, while the benefit and the ¥33.00 total
     * stay fixed whatever the dishes are. When vip is not null it is added as a sibling of
     * "order", and order(null) with no dishes gives an empty items array.
     */
    public static String order(String vip, String... dishes) {
        StringBuilder items = new StringBuilder();
        for (String dish : dishes) {
            // A comma is put only before the second and later items, so the array stays valid
            // JSON.
            items.append(items.length() == 0 ? "" : ",").append("{\"name\":\"").append(dish)
                    .append("\",\"count\":\"x1\",\"price\":\"18.00\",\"icons\":[2]}");
        }
        return "{\"order\":{\"shopVO\":{\"name\":\"订单门店\"},\"items\":[" + items + "],"
                + "\"benefits\":[{\"name\":\"满减\",\"value\":\"-3.00\"}],\"bottom\":{\"centerText\":\"¥33.00\"}}"
                + (vip == null ? "" : ",\"vip\":" + vip) + "}";
    }

    /**
     * Builds a 40×20 PNG of one colour, so each served image decodes and can be told apart from
     * the others.
     */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The presentation needs a second display. The test at the end removes this display (id 1)
        // to check what happens when there is none.
        ShadowDisplayManager.addDisplay("w1366dp-h768dp");
        ShadowSettings.setCanDrawOverlays(true);
        // These paths answer the URLs in CONFIG; tearDown closes the server so the next test can
        // bind port 80 again.
        images = new HttpStubServer(80)
                .put("/logo.png", "image/png", png(Color.RED))
                .put("/b1.png", "image/png", png(Color.BLUE))
                .put("/b2.png", "image/png", png(Color.GREEN));
    }

    @After
    public void tearDown() {
        images.close();
    }

    private static void waitForImages() throws InterruptedException {
        // Pumps the main looper for about 1 s (50 rounds of 20 ms) so the image loads can post
        // their bitmaps.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> screenTexts() {
        return texts(layout());
    }

    @Test
    public void homeShowsTheCarouselWithTheShopHeader() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(7000, CONFIG);
        helper.doAction(1000, null);
        assertEquals(Collections.singletonList(HOME_BANNER), visibleChildren());
        assertTrue(screenTexts().contains("美味小馆"));
        waitForImages();
        // The logo counts as loaded only when the ImageView holds a BitmapDrawable, which needs
        // the waiting above.
        ImageView logo = (ImageView) layout().findViewById(HOME_BANNER).findViewById(R.id.iv_logo);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        SecondScreens.png("1000-home");
    }

    @Test
    public void orderShowsItsListBesideTheBanner() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(2000, order(null, "牛肉面", "可乐"));
        // An order with items shows the order panel and the side banner.
        assertEquals(Arrays.asList(ORDER, SIDE_BANNER), visibleChildren());
        List<String> texts = texts(layout().findViewById(ORDER));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("订单门店", "牛肉面", "可乐", "满减", "-3.00", "¥33.00")));
        SecondScreens.png("2000-order");

        // 8000 refreshes the list in place.
        helper.doAction(8000, order(null, "饺子"));
        texts = texts(layout().findViewById(ORDER));
        assertTrue(texts.contains("饺子"));
        assertFalse(texts.contains("牛肉面"));
        // An order without items goes home.
        helper.doAction(2000, order(null));
        assertEquals(Collections.singletonList(HOME_BANNER), visibleChildren());
    }

    @Test
    public void orderWithMemberShowsTheMemberPanelAndRefreshesIt() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        // When an order carries a member, the member panel takes the side banner's place.
        helper.doAction(3000, order(VIP_JSON, "牛肉面"));
        assertEquals(Arrays.asList(ORDER, VIP), visibleChildren());
        List<String> vip = texts(layout().findViewById(VIP));
        assertTrue(vip.toString(), vip.containsAll(Arrays.asList("金卡", "张三", "138****5678", "120", "￥50", "2张")));
        SecondScreens.png("3000-order-vip");

        // This partial member update changes the points and coupons but keeps the name already
        // shown, 张三.
        helper.doAction(9000, order("{\"point\":\"300\",\"coupons\":\"5\"}", "牛肉面"));
        vip = texts(layout().findViewById(VIP));
        assertTrue(vip.toString(), vip.containsAll(Arrays.asList("张三", "300", "5张")));

        // A full member push replaces the name and keeps both panels.
        helper.doAction(5000, order(VIP_JSON.replace("张三", "李四"), "牛肉面"));
        assertTrue(texts(layout().findViewById(VIP)).contains("李四"));
        assertEquals(Arrays.asList(ORDER, VIP), visibleChildren());

        // 4000 keeps the order panel.
        helper.doAction(4000, order(null, "牛肉面"));
        assertEquals(Arrays.asList(ORDER, VIP), visibleChildren());
    }

    @Test
    public void aMemberPushWithoutAnOrderUpdatesTheMember() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(3000, order(VIP_JSON, "牛肉面"));
        // A 5000 push that has only "vip" still updates the member panel that is already shown.
        helper.doAction(5000, "{\"vip\":" + VIP_JSON.replace("张三", "李四") + "}");
        assertTrue(texts(layout().findViewById(VIP)).contains("李四"));
    }

    @Test
    public void withoutTheOverlayGrantNothingIsShownAndNothingThrows() {
        // With overlays denied the helper shows no screen, and neither code throws.
        ShadowSettings.setCanDrawOverlays(false);
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(2000, order(null, "牛肉面"));
        helper.doAction(1000, null);
        assertNull(SecondScreens.current());
    }

    @Test
    public void screenConfigIsSavedAppliedClearedAndRestored() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(7000, CONFIG);
        // The config text is saved unchanged in ScreenPrefs.
        assertEquals(CONFIG, ScreenPrefs.getSecondScreen());
        helper.doAction(2000, order(null, "牛肉面"));
        // The config's shop name is shown in place of the order's own shopVO name.
        assertTrue(texts(layout().findViewById(ORDER)).contains("美味小馆"));

        // The next start restores it.
        ShadowDialog.reset();
        ShowPresentationHelper restarted = new ShowPresentationHelper(app);
        restarted.doAction(1000, null);
        assertTrue(screenTexts().contains("美味小馆"));

        // An empty text clears it: the order's own shop shows again.
        restarted.doAction(7000, "");
        assertEquals("", ScreenPrefs.getSecondScreen());
        restarted.doAction(2000, order(null, "牛肉面"));
        assertTrue(texts(layout().findViewById(ORDER)).contains("订单门店"));
    }

    @Test
    public void paymentQrShowsOnlyWhenThePosSupportsIt() throws Exception {
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        // Sets the QR flag directly, as a 6000 message from a new enough POS would.
        ConfigState.getInstance().setCodeShowSupported(true);
        helper.doAction(1000, null);
        helper.doAction(9100, "{\"url\":\"http://pay.example/qr?id=1\"}");
        // The QR is shown inside the member panel, next to the order panel.
        assertEquals(Arrays.asList(ORDER, VIP), visibleChildren());
        View panel = layout().findViewById(VIP);
        assertNotNull(((ImageView) panel.findViewById(R.id.ds_iv_qr_code)).getDrawable());
        assertTrue(panel.findViewById(R.id.vip_qr_container).isShown());
        SecondScreens.png("9100-qr");

        // An empty 9100 text clears the QR image and brings the side banner back.
        helper.doAction(9100, "");
        assertNull(((ImageView) panel.findViewById(R.id.ds_iv_qr_code)).getDrawable());
        assertEquals(Arrays.asList(ORDER, SIDE_BANNER), visibleChildren());

        // An old POS: every code hides the QR.
        ConfigState.getInstance().setCodeShowSupported(false);
        helper.doAction(9100, "{\"url\":\"http://pay.example/qr?id=2\"}");
        // Even a member push leaves the member panel hidden while QR support is off.
        helper.doAction(9000, order("{\"point\":\"1\"}", "牛肉面"));
        assertEquals(Arrays.asList(ORDER, SIDE_BANNER), visibleChildren());
    }

    @Test
    public void withoutSecondDisplayEveryCodeIsIgnored() {
        // Removes the display added in setUp, so the helper has no second screen.
        ShadowDisplayManager.removeDisplay(1);
        ShowPresentationHelper helper = new ShowPresentationHelper(app);
        helper.doAction(2000, order(null, "牛肉面"));
        assertNull(SecondScreens.current());
    }
}
