/*
 * Tests login and logout as reached from the main screen. The login helper taps the main toolbar's
 * menu item 1 and checks that it started LoginActivity. It then builds that activity from the same
 * intent, fills in the name and password and taps the button. One test logs in, resumes the main
 * screen, waits for the user view with its name and avatar, and logs out through the view's popup
 * menu. The other test checks the toasts shown for empty fields and for a wrong password.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalvivo.l2ea.views.ImageView;
import cn.jalvivo.l2ea.views.UserView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Kept as a controller rather than the activity, so the main screen's lifecycle can be paused,
     * stopped, restarted and resumed around the login screen.
     */
    ActivityController<MainActivity> main;

    @Before
    public void start() {
        Host.startService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the login screen from the main screen's login item, fills it in and taps the button. */
    LoginActivity login(String name, String password) {
        // The intent that the menu click fires is read back next and must name LoginActivity.
        shadowOf(main.get()).clickMenuItem(1);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.nameInput)).setText(name);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    Menu menu() {
        return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void logsInAndOutFromTheMainScreen() {
        // The main screen is stopped the way it would be while the login screen covers it, and is
        // resumed before its menu is checked.
        main.pause().stop();
        LoginActivity login = login("alice", "alice123");
        // A successful login is seen as the login activity finishing itself; the saved state is
        // then read through the main screen's tools.
        Host.until(login::isFinishing);
        assertTrue(main.get().getTools().hasLoginState());
        main.restart().resume();
        Host.until(() -> menu().getItem(0).getActionView() instanceof UserView);
        UserView user = (UserView) menu().getItem(0).getActionView();
        assertEquals("alice", ((TextView) user.getChildAt(1)).getText().toString());
        ImageView avatar = (ImageView) user.getChildAt(0);
        // An intrinsic width above zero means the avatar image has loaded, not just that the view
        // exists.
        Host.until(() -> avatar.getImageView().getDrawable().getIntrinsicWidth() > 0);

        user.performClick();
        // Performs the popup item with id 0. Afterwards the first menu item loses its action view
        // and shows the login title again.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        Host.until(() -> menu().getItem(0).getActionView() == null);
        assertEquals(main.get().getString(R.string.action_login), menu().getItem(0).getTitle());
        assertFalse(main.get().getTools().hasLoginState());
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() {
        LoginActivity login = login("", "alice123");
        assertEquals(login.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
        login.passwordInput.setText("");
        login.nameInput.setText("alice");
        login.loginButton.performClick();
        // Two toasts so far, one for the empty name and one for the empty password, and both show
        // the no_input text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(login.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());

        login.passwordInput.setText("wrong");
        login.loginButton.performClick();
        // A wrong password passes the local checks, so the error comes back from the server later;
        // that is why this waits instead of asserting at once.
        Host.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(login.getTools().hasLoginState());
    }
}
