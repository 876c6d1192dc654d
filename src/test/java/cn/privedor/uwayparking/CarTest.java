/*
 * Drives the car screens under Robolectric as a user would: users and cars are set up by posting
 * straight to the server, then My cars, Add car, Car management and the licence appeal screen are
 * opened and worked through their views. Each test checks what the screen shows and, through
 * plates, what the server now stores. Screens are linked in order with next or receiveResult, and
 * rows and waitForToast poll the main looper until Volley replies have been delivered.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.AddCarActivity;
import cn.privedor.uwayparking.activity.CarManagementActivity;
import cn.privedor.uwayparking.activity.LRPActivity;
import cn.privedor.uwayparking.activity.LicensingAppealsActivity;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.MyCarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CarTest extends AppTest {

    /**
     * Registers the mobile, posts each plate with the registration cookie and returns that cookie;
     * with no plates it only registers.
     */
    private String addCars(String mobile, String... plates) throws Exception {
        String c = register(mobile);
        for (String p : plates) {
            post("add_car_url", new JSONObject().put("mobile", mobile).put("licenseplate", p).toString(), c);
        }
        return c;
    }

    /**
     * Always asks for MOBILE's cars, so callers pass MOBILE's cookie; plates are joined by single
     * spaces in server order, e.g. "粤B11111 粤B33333", and an empty list gives an empty string.
     */
    private String plates(String cookie) throws Exception {
        JSONArray d = post("get_car_url", new JSONObject().put("mobile", MOBILE).toString(), cookie).getJSONArray("data");
        String s = "";
        for (int i = 0; i < d.length(); i++) {
            s += " " + d.getJSONObject(i).getString("licenseplate");
        }
        return s.trim();
    }

    /**
     * Joins the texts of the given TextViews under v with spaces, in id order, trimmed.
     */
    private static String texts(View v, int... ids) {
        String s = "";
        for (int id : ids) {
            s += " " + ((TextView) v.findViewById(id)).getText();
        }
        return s.trim();
    }

    /**
     * Counts child views, that is laid-out rows rather than adapter items, so n must fit on
     * screen; never reaching n fails after waitUntil's ten seconds.
     */
    private static ListView rows(Activity a, int id, int n) {
        ListView l = a.findViewById(id);
        waitUntil(() -> l.getChildCount() == n);
        return l;
    }

    /**
     * Clicks the first view in the window whose text contains the string; findViewsWithText
     * ignores case, and no match throws IndexOutOfBoundsException.
     */
    private static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Swipes from x to x2 (down, move, up), then taps at x. */
    private static void swipe(View row, float x, float x2) {
        // Each pair is (action, x), all at y 9: down at x, move and up at x2, then a plain down
        // (0) and up (1) at x, the tap that follows the swipe.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x2}, {MotionEvent.ACTION_UP, x2}, {0, x}, {1, x}}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], e[1], 9, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer without animation and idles so its rows exist before the my_car row is
     * clicked.
     */
    private static MyCarActivity myCars() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.string.my_car);
        return next(main, MyCarActivity.class);
    }

    /**
     * n counts the add row too, so a user with no cars expects 1.
     */
    private static CarManagementActivity management(int n) {
        CarManagementActivity a = Robolectric.buildActivity(CarManagementActivity.class).setup().get();
        rows(a, android.R.id.list, n);
        return a;
    }

    /**
     * Only row 0's menu is used; once a car is added that row is the car, with the add row after
     * it.
     */
    private static void menu(Activity a, int button) {
        ((ListView) a.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    /** A swipe on a My cars row reveals delete, which removes that car. */
    @Test
    public void myCarsSwipeRevealsDelete() throws Exception {
        // Three cars, so the middle one can be removed and its neighbours checked to survive.
        String c = addCars(MOBILE, "粤B11111", "粤B22222", "粤B33333");
        MyCarActivity a = myCars();
        View row = rows(a, R.id.list_view, 3).getChildAt(1);
        // Drags left from 10 px inside the right edge to x 10; the tap at the start point then
        // hits the revealed delete.
        swipe(row, row.getWidth() - 10, 10);
        rows(a, R.id.list_view, 2);
        waitForToast(R.string.delete_success);
        // The server's list confirms the middle car is gone, not just its row.
        assertEquals("粤B11111 粤B33333", plates(c));
    }

    /** A short swipe closes again; a tap on a closed row deletes nothing. */
    @Test
    public void shortSwipeClosesAndDeletesNothing() throws Exception {
        addCars(MOBILE, "粤B11111");
        View row = rows(myCars(), R.id.list_view, 1).getChildAt(0);
        // Moves only 20 px, short of what keeps the row open.
        swipe(row, row.getWidth() - 10, row.getWidth() - 30);
        assertEquals(0, row.getScrollX());
        // The trailing tap on the closed row left the single item in place.
        assertEquals(1, ((ListView) row.getParent()).getCount());
    }

    /** A plate is saved upper-cased and My cars reloads; five characters send nothing. */
    @Test
    public void addCarSavesPlateAndMyCarsReloads() throws Exception {
        String c = register(MOBILE);
        MyCarActivity cars = myCars();
        click(cars, R.string.add_car);
        AddCarActivity add = next(cars, AddCarActivity.class);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(1);
        // Area entry 1 was chosen above and becomes the prefix of the saved plate.
        TextView t = add.findViewById(R.id.car_license);
        // Five characters fail with car_number_wrong before anything is sent.
        t.setText("b12c4");
        add.findViewById(R.id.save).performClick();
        waitForToast(R.string.car_number_wrong);
        t.setText("b12c45");
        add.findViewById(R.id.save).performClick();
        waitUntil(add::isFinishing);
        assertEquals(add.getString(R.string.new_car_save), texts(ShadowToast.getLatestToast().getView(), R.id.description));
        // Expected plate is that area entry plus the input upper-cased, "b12c45" becoming
        // "B12C45".
        String p = add.getResources().getStringArray(R.array.car_area)[1] + "B12C45";
        assertEquals(p, plates(c));
        // Handing Add car's result back to My cars is what makes it reload its list.
        shadowOf(cars).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(p, texts(rows(cars, R.id.list_view, 1), R.id.car_license));
    }

    /** After a drawer login, the add row adds a car; type and status, upload, rejection explained, delete. */
    @Test
    public void carManagementListsUploadsExplainsAndDeletes() throws Exception {
        register(MOBILE);
        // Clears the stored login so Main starts logged out while the account stays registered on
        // the server.
        context().getSharedPreferences("user", 0).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) main.findViewById(R.id.user_name).getParent()).performClick();
        // The user name's parent, clicked above, started the login screen for a result; it is
        // built from that intent.
        LRPActivity lrp = Robolectric.buildActivity(LRPActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) lrp.findViewById(R.id.telephone)).setText(MOBILE);
        ((TextView) lrp.findViewById(R.id.password)).setText(PASSWORD);
        lrp.findViewById(R.id.login).performClick();
        waitUntil(lrp::isFinishing);
        CarManagementActivity a = management(1);
        ListView l = a.findViewById(android.R.id.list);
        l.performItemClick(l.getChildAt(0), 0, 0);
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        // Class name and request code in one string: AddCarActivity with request code 1.
        assertEquals(AddCarActivity.class.getName() + 1, add.intent.getComponent().getClassName() + add.requestCode);
        AddCarActivity car = Robolectric.buildActivity(AddCarActivity.class, add.intent).setup().get();
        ((TextView) car.findViewById(R.id.car_license)).setText("B11111");
        car.findViewById(R.id.save).performClick();
        waitUntil(car::isFinishing);
        shadowOf(a).receiveResult(add.intent, shadowOf(car).getResultCode(), shadowOf(car).getResultIntent());
        rows(a, android.R.id.list, 2);
        // The plate gains the prefix of the spinner's default entry, since only "B11111" was
        // typed; car type and status follow.
        assertEquals("粤B11111 小型汽车 未上传", texts(l.getChildAt(0), R.id.txtLicensePlate, R.id.txtCarType, R.id.txtCarStatus));
        menu(a, R.id.upload);
        waitForToast(R.string.upload_success);
        // After the upload toast, the status text is polled on its own until it shows the rejected
        // value.
        waitUntil(() -> "未通过".equals(texts(l.getChildAt(0), R.id.txtCarStatus)));
        l.performItemClick(l.getChildAt(0), 0, 0);
        // Clicking a rejected row opens an alert carrying the server's reason.
        assertEquals("车架号应为17位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu(a, R.id.delete);
        waitForToast(R.string.delete_success);
        rows(a, android.R.id.list, 1);
    }

    /** No add row at five cars; a stale token asks to log in. */
    @Test
    public void carManagementFiveCarsAndStaleToken() throws Exception {
        addCars(MOBILE, "粤B1", "粤B2", "粤B3", "粤B4", "粤B5");
        ListView l = Robolectric.buildActivity(CarManagementActivity.class).setup().get().findViewById(android.R.id.list);
        // Waiting for more than one item first lets the list load, so exactly 5 means no add row.
        waitUntil(() -> l.getCount() > 1);
        assertEquals(5, l.getCount());
        // An unknown token turns the next list load into the please_login toast.
        context().getSharedPreferences("user", 0).edit().putString("token", "old").commit();
        Robolectric.buildActivity(CarManagementActivity.class).setup();
        waitForToast(R.string.please_login);
    }

    /** A plate held by another mobile opens the appeal; tabs follow pages; photo pick. */
    @Test
    public void heldPlateOpensAppealWithPhotoPick() throws Exception {
        // Another mobile holds the plate first, so MOBILE's upload of the same plate is refused in
        // favour of an appeal.
        addCars("13900139000", "粤B11111");
        addCars(MOBILE, "粤B11111");
        CarManagementActivity m = management(2);
        menu(m, R.id.upload);
        waitUntil(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        // Request code 2 is the appeal screen, unlike 1 for Add car.
        assertEquals(2, r.requestCode);
        LicensingAppealsActivity a = Robolectric.buildActivity(LicensingAppealsActivity.class, r.intent).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        RadioGroup tabs = a.findViewById(R.id.licensingType);
        assertEquals("粤B11111 小型汽车 13900139000", texts(pager, R.id.txtLicensePlate, R.id.txtCarType, R.id.txtMobiles));
        // The upload-image tab turns the pager to page 1, and paging back to 0 checks the other
        // tab, so tabs and pages follow each other.
        a.findViewById(R.id.licensingUploadImgType).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(R.id.licensingImgType, tabs.getCheckedRadioButtonId());
        a.findViewById(R.id.pickPhoto).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the private bitmap field null.
        assertNull(ReflectionHelpers.getField(a, "bitmap"));
        a.findViewById(R.id.pickPhoto).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        Uri uri = Uri.parse("content://photos/1");
        // Serves the launcher icon for the URI so the pick decodes to a real bitmap.
        shadowOf(a.getContentResolver()).registerInputStream(uri, a.getResources().openRawResource(R.mipmap.ic_launcher));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The stored bitmap is the very object shown in licensePhoto.
        assertSame(ReflectionHelpers.getField(a, "bitmap"), ((BitmapDrawable) ((ImageView) a.findViewById(R.id.licensePhoto)).getDrawable()).getBitmap());
    }
}
