/*
 * Drives the SDK's features through a running game activity under Robolectric and checks their
 * visible effects: toasts, started activities, dialog fragments and the callback messages the SDK
 * logs. Network cases bind an HttpServer whose single handler logs each request as method, URI and
 * body, and replies with the status and body answer() last set. That handler runs on the server's
 * threads while the test thread reads, hence the volatile reply fields and the copy-on-write
 * request log. Background results are awaited with waitFor, which idles the main looper between
 * sleeps.
 */
package com.pritatix.sdk;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.*;
import android.webkit.WebView;
import android.widget.EditText;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.*;
import com.pritatix.sdk.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.micro.*;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.view.CustomScaleDialog;
import com.rensavo.fmz.R;
import com.rensavo.fmz.UnityPlayerActivity;
import com.rensavo.pritatix.PritatixManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK's own features from the started game; its servers (127.0.0.1:18080) answer here. */
@RunWith(RobolectricTestRunner.class)
public class SdkFeaturesTest {
    private HttpServer server;
    private volatile int status;
    private volatile String answer;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object> answers = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void start() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(game.get()).clearNextStartedActivities(); // the update screen, opened at start
    }

    @After
    public void stop() {
        // Frees port 18080 for the next case; cases that never called serve() leave server null.
        if (server != null) server.stop(0);
    }

    private void serve() throws Exception {
        // Up to 22 bind attempts 500 ms apart, about 10.5 s; the BindException is rethrown once i
        // passes 20.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (BindException e) { // another test may hold the port for a moment
                if (i > 20) throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/", ex -> {
            // Reads the whole body so POST form data is logged; a bodyless GET ends in a space, as
            // the asserts expect.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] b = answer.getBytes(UTF_8);
            // An empty body is sent with length -1, which HttpServer takes as no body; otherwise
            // the exact length is sent.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /** Sets the server's next answer: "status body", ' for ". */
    private void answer(String a) {
        // For "200 {'a':1}" the status is 200 and the body {"a":1}; "500 " gives an empty body.
        status = Integer.parseInt(a.substring(0, 3));
        answer = q(a.substring(4));
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails after 100 rounds of about 50 ms, roughly 5 s, without done holding.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 100);
            idle();
            Thread.sleep(50);
        }
    }

    private static List<String> unity(String method) {
        List<String> out = new ArrayList<>();
        // Collects, in log order, the payloads of callback messages for the given method, with
        // this prefix cut off.
        String head = "UnitySendMessage PritatixSdk." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(head)) out.add(item.msg.substring(head.length()));
        }
        return out;
    }

    /** Shows the real-name dialog, fills it in and taps the button. */
    private void idCard(QueryIdCardDialog q, String name, String id, int button) {
        q.showIdCardDialog(answers::add);
        idle();
        // The dialog is found by its fragment tag once the looper has run the show; results land
        // in answers.
        DialogFragment f = (DialogFragment) game.get().getFragmentManager().findFragmentByTag("queryIdCardDialog");
        assertTrue(f.getDialog().isShowing());
        View v = f.getView();
        ((EditText) v.findViewById(R.id.real_name_content)).setText(name);
        ((EditText) v.findViewById(R.id.id_card_content)).setText(id);
        v.findViewById(button).performClick();
    }

    @Test
    public void realNameCheck() throws Exception {
        serve();
        QueryIdCardDialog q = new QueryIdCardDialog(game.get());
        // A blank name is refused first, then the valid ID with its last character changed;
        // neither sends a request nor answers.
        idCard(q, " ", "11010519491231002X", R.id.btn_submit);
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        idCard(q, "张三", "110105194912310021", R.id.btn_submit);
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty() && requests.isEmpty());

        answer("200 {'status':'0','data':{'birthday':'19491231','age':'75'}}");
        // Name trimmed, lower-case x kept; sign is the lower-case hex MD5 of ID, name, today's
        // yyyyMMdd date and KEY, zero-padded to 32 digits.
        idCard(q, " 张三 ", "11010519491231002x", R.id.btn_submit);
        waitFor(() -> answers.size() == 1);
        String signed = "11010519491231002x张三" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + QueryIdCardDialog.KEY;
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes(UTF_8))));
        assertEquals("POST /identity/validity_check idCard=11010519491231002x&realName=张三&sign=" + sign, requests.get(0));
        // The reply's data fields come back with status "1" after them, and the dialog fragment is
        // removed.
        assertEquals(q("{'birthday':'19491231','age':'75','status':'1'}"), answers.get(0));
        assertNull(game.get().getFragmentManager().findFragmentByTag("queryIdCardDialog"));

        // A refusal (its message passed on), an error status, an empty and a broken reply: status 0.
        for (String bad : new String[] {"200 {'status':'1','message':'no'}", "500 ", "200 ", "200 {broken"}) {
            answers.clear();
            answer(bad);
            idCard(q, "张三", "11010519491231002X", R.id.btn_submit);
            waitFor(() -> answers.size() == 1);
            // Each answer is a JSON string; only the refusal carries a message to compare.
            JSONObject r = new JSONObject((String) answers.get(0));
            assertEquals("0", r.getString("status"));
            assertTrue(!bad.contains("no") || r.getString("message").equals("no"));
        }

        answers.clear();
        // The close button answers the cancel object, status 0, and removes the fragment.
        idCard(q, "", "", R.id.lt_iv_dialog_close);
        idle();
        assertEquals(q("{'message':'取消操作','status':'0'}"), answers.get(0));
        assertNull(game.get().getFragmentManager().findFragmentByTag("queryIdCardDialog"));
    }

    @Test
    public void microCommunity() throws Exception {
        serve();
        answer("200 {'code':2000,'data':{'enterUrl':'http://127.0.0.1:18080/page'}}");
        // With action 1 and a code-2000 reply, MicroWebActivity opens at data.enterUrl; the GET
        // adds channelNo and game, omits action, and URL-encodes the nickname, its space becoming
        // +.
        PritatixManager.MicroCommunity(q("{'action':'1','nickname':'小 雷','token':'t','userId':'u'}"));
        // A one-element array lets the lambda hand the intent out.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(game.get()).getNextStartedActivity()) != null);
        assertEquals("GET /api/micro/login/enter_info?channelNo=pritatix&game=1001&nickname=%E5%B0%8F+%E9%9B%B7&token=t&userId=u ", requests.get(0));
        assertEquals(MicroWebActivity.class.getName(), next[0].getComponent().getClassName());

        String[] bad = {"200 ", "200 oops", "200 {'code':2000}", "200 {'code':4001,'msg':'m'}", "500 "};
        // Each toast ends with the code or msg for its failure: no body, non-JSON, no data, a
        // non-2000 code, and HTTP 500.
        String[] toast = {"（1001）", "（1002）", "（1003）", "m：4001", "：-1001"};
        for (int i = 0; i < bad.length; i++) {
            answer(bad[i]);
            PritatixManager.MicroCommunity(q("{'action':'1','nickname':'n'}"));
            String t = toast[i];
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(t));
        }
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        // Without action "1": the red dot, "1" only for isShow true.
        String[] red = {"200 {'code':2000,'data':{'isShow':true}}", "200 {'code':2000,'data':{}}", "500 "};
        for (int i = 0; i < red.length; i++) {
            answer(red[i]);
            PritatixManager.MicroCommunity(q("{'token':'t','userId':'u'}"));
            int n = i + 1;
            // Each reply's callback is awaited before the next, so the three payloads line up with
            // red.
            waitFor(() -> unity("MicroCommunityCallBack").size() == n);
        }
        assertEquals(List.of("1", "0", "0"), unity("MicroCommunityCallBack"));
        // The red-dot query is a GET to enter_position, with no nickname.
        assertEquals("GET /api/micro/micro_red/enter_position?channelNo=pritatix&game=1001&token=t&userId=u ", requests.get(requests.size() - 1));
        int sent = requests.size();
        PritatixManager.MicroCommunity(" ");
        // A blank argument sends nothing and calls nothing back; the 300 ms sleep gives a stray
        // request time to arrive.
        Thread.sleep(300);
        idle();
        assertEquals(sent, requests.size());
        assertEquals(red.length, unity("MicroCommunityCallBack").size());

        // The page and its interface.
        Activity page = Robolectric.buildActivity(MicroWebActivity.class, next[0]).setup().get();
        // The WebView is the content view's first child.
        WebView wv = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/page", shadowOf(wv).getLastLoadedUrl());
        // The object registered under JS_NAME is called directly, as page script would call it.
        MicroObject js = (MicroObject) shadowOf(wv).getJavascriptInterface(MicroWebActivity.JS_NAME);
        // 1 requests portrait and 2 sensor landscape.
        js.switchWVOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        js.switchWVOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        // An empty fallback URL only toasts.
        js.openLTC("rastar://home", "");
        assertEquals("参数缺失~", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time before the calls that must count keep each clear of the
        // window in which a repeat is dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        js.openLTC("rastar://home", "https://ltc.example/x");
        js.openLTC("rastar://home", "https://ltc.example/y"); // a fast second tap is dropped
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals("https://ltc.example/x", browse.getDataString());
        assertNull(shadowOf(page).getNextStartedActivity());
        // Once a package of that name is installed, the deep link opens in it instead of the
        // browser URL.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.gbits.rastar";
        shadowOf(page.getPackageManager()).installPackage(app);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        js.openLTC("rastar://home", "https://ltc.example/x");
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals("rastar://home", open.getDataString());
        assertEquals("com.gbits.rastar", open.getPackage());
        js.closeThisWebView();
        assertTrue(page.isFinishing());
    }

    /** A one-click plug that refuses init. */
    public static class RefusingPlug implements ToolPlug {
        @Override
        public void start(Context context, Callable<Object> callable, Object... params) {
            // Calls back synchronously with "fail".
            callable.call("fail");
        }
    }

    @Test
    public void oneClickLogin() throws Exception {
        // With the settings as shipped, login reports type jiyanLogin.
        assertTrue(JiyanSdkHelper.supportJiyan);
        PritatixManager.PritatixLogin();
        idle();
        assertEquals("jiyanLogin", new JSONObject(unity("LoginCallBack").get(0)).getString("type"));

        Field f = PropertiesUtil.class.getDeclaredField("properties");
        f.setAccessible(true);
        // Edits the Properties object PropertiesUtil has already cached, in place, as the
        // following getProperty needs; finally restores the plug key.
        Properties settings = (Properties) f.get(null);
        String plug = settings.getProperty("plug.JiyanSdk");
        try {
            // No plug, one that isn't there, one that refuses: support off, init still answers.
            String[] plugs = {null, "no.such.Plug", RefusingPlug.class.getName()};
            for (int i = 0; i < plugs.length; i++) {
                if (plugs[i] == null) settings.remove("plug.JiyanSdk"); else settings.setProperty("plug.JiyanSdk", plugs[i]);
                List<Boolean> inited = new ArrayList<>();
                PritatixManager.init(game.get(), inited::add);
                // init still calls back true every time while supportJiyan turns false, and login
                // then reports pritatixLogin as the (i + 1)-th LoginCallBack message.
                assertEquals(List.of(true), inited);
                assertFalse(JiyanSdkHelper.supportJiyan);
                PritatixManager.PritatixLogin();
                idle();
                assertEquals("pritatixLogin", new JSONObject(unity("LoginCallBack").get(i + 1)).getString("type"));
            }
        } finally {
            settings.setProperty("plug.JiyanSdk", plug);
        }
    }

    /**
     * Dialog type 1 with the real-name layout, scaled to 85% of the screen's shorter side.
     */
    private static CustomScaleDialog dialog(Activity a) {
        CustomScaleDialog d = CustomScaleDialog.newInstance(a, 1);
        d.setContentView("lt_query_idcard_dialog", true);
        return d;
    }

    private static boolean showing(CustomScaleDialog d) {
        // False until the fragment has created its dialog.
        return d.getDialog() != null && d.getDialog().isShowing();
    }

    @Test
    public void dialogStack() {
        Activity a = game.get();
        DialogStack stack = DialogStack.getInstance();
        CustomScaleDialog d1 = dialog(a), d2 = dialog(a), d3 = dialog(a);
        stack.push(d1, a);
        idle();
        assertTrue(showing(d1));
        stack.push(d2, a);
        // The repeated push must not add an entry: one pop returns d2 and d1 is the top again.
        stack.push(d2, a);
        idle();
        assertTrue(showing(d2) && !showing(d1));
        assertTrue(stack.isShow(d2, a) && !stack.isShow(d1, a));
        assertSame(d2, stack.pop(a));
        idle();
        assertTrue(!d2.isAdded() && showing(d1) && stack.isShow(d1, a));

        // Coming back, only the top shows, even when one beneath was brought up.
        stack.push(d3, a);
        idle();
        // display() clears d1's hidden flag, so its own onStart would leave it showing after the
        // restart; the assert needs it hidden again.
        d1.display();
        assertTrue(showing(d1) && showing(d3));
        game.pause().stop().restart().resume();
        assertTrue(showing(d3) && !showing(d1));

        // The activity's end empties the stack.
        game.pause().stop().destroy();
        Activity b = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertNull(stack.pop(b));
    }
}
