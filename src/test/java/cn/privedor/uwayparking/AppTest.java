package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.encrypt.MD5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ParkServer;

/**
 * Base of the app's tests: the server stand-in runs on the port of the app's URL strings for each
 * test, and the helpers below drive Volley replies and started screens the way BUILD.md describes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String MOBILE = "13800138000";
    protected static final String PASSWORD = "secret123";
    protected ParkServer server;

    @Before
    public void startServer() {
        server = ParkServer.start(serverUri().getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static URI serverUri() {
        return java.net.URI.create(context().getString(R.string.login_url));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Volley delivers replies there). */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(int resId, Object... args) {
        String expected = context().getString(resId, args);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen that activity started last, created and resumed. */
    protected static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A request to the server stand-in, as a gate or another client would send it. */
    protected static JSONObject post(String path, String body, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) serverUri().resolve("/" + path).toURL().openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", cookie);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(read(connection.getInputStream()));
        String setCookie = connection.getHeaderField("Set-Cookie");
        return setCookie == null ? reply : reply.put("cookie", setCookie);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString("UTF-8");
    }

    /** Registers the mobile on the server and stores it as the logged-in user, as LRPActivity does. */
    protected String register(String mobile) throws Exception {
        post("verify_url", new JSONObject().put("mobile", mobile).put("type", 0).toString(), "");
        JSONObject reply = post("register_url", new JSONObject().put("mobile", mobile).put("password", MD5.a(PASSWORD))
                .put("identifycode", server.smsCode(mobile)).toString(), "");
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("mobile", mobile)
                .putString("cookie", reply.getString("cookie")).putString("token", reply.getJSONObject("data").getString("token")).commit();
        return reply.getString("cookie");
    }
}
