/*
 * Drives the account screens through their real buttons and text fields against the stub server,
 * checking what each screen shows, what it stores in the "com.norrarel" preferences and, where
 * needed, what the server then returns. Every test starts from the preferences UptimeTestBase
 * clears and points at the stub, creates any account it needs with newAccount, and moves between
 * screens with launch, click and next, so each step waits for the screen's background task before
 * asserting.
 */
package com.norrarel.uptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1, 2, 3, 10 and 11: log in, choose the server, register, update the profile, change the password. */
public class AccountJobsTest extends UptimeTestBase {

    @Test
    public void logInStoresTheAccountAndOpensTheMonitorList() throws Exception {
        // A fresh account per test keeps tests from sharing a user on the server.
        String email = newAccount("secret1");
        MonitorListActivity list = logIn(email, "secret1").get();

        assertEquals(email, prefs.getString("Email", null));
        assertEquals("secret1", prefs.getString("Password", null));
        // The user id the monitor list holds must be the one stored at login, and the server must
        // have issued a positive number.
        assertEquals(list.userid, prefs.getString("user_id", null));
        assertTrue(Integer.parseInt(list.userid) > 0);
    }

    @Test
    public void logInChecksItsFieldsAndRefusesAWrongPassword() throws Exception {
        String email = newAccount("secret1");
        // The three clicks below hit the checks in order: empty email, then empty password, then a
        // wrong password that reaches the server.
        LoginActivity login = launch();
        click(login, R.id.btn_login_login);
        assertEquals("Email is Empty", error(login, R.id.txt_email_login));

        type(login, R.id.txt_email_login, email);
        click(login, R.id.btn_login_login);
        assertEquals("Password is Empty", error(login, R.id.txt_password_login));

        type(login, R.id.txt_password_login, "wrong");
        click(login, R.id.btn_login_login);
        assertEquals("Login Failed!", toast());
        // A failed login must store nothing, so the email key stays absent in the cleared
        // preferences.
        assertNull(prefs.getString("Email", null));
    }

    @Test
    public void theLauncherOpensEachAccountScreen() {
        LoginActivity login = launch();
        int[] buttons = {R.id.btn_register_login, R.id.btn_useown_login, R.id.btn_profile_login, R.id.btn_changepass_login};
        Class<?>[] screens = {RegisterActivity.class, UseOwnActivity.class, ProfileUpdateActivity.class, PasswordChangeActivity.class};
        // The two arrays are paired by index, and next(login) follows each click before the next
        // one, so each started screen is matched to its own button.
        for (int i = 0; i < buttons.length; i++) {
            click(login, buttons[i]);
            assertEquals(screens[i], next(login).get().getClass());
        }
    }

    @Test
    public void chooseTheServer() {
        LoginActivity login = launch();
        click(login, R.id.btn_useown_login);
        UseOwnActivity useOwn = (UseOwnActivity) next(login).get();
        // The URL field opens showing the server URL the test setup stored.
        assertEquals(prefs.getString("ServerUrl", null), text(useOwn.getWindow().getDecorView(), R.id.txt_serverurl_useown));

        // This button stores a fixed host name and URL and closes the screen.
        click(useOwn, R.id.btn_serveralarm_useown);
        assertEquals("www.uptime-host.example", prefs.getString("ServerName", null));
        assertEquals("https://uptime-host.example/monitor/api/", prefs.getString("ServerUrl", null));
        assertTrue(useOwn.isFinishing());
    }

    @Test
    public void ownServerIsCheckedThenStored() {
        UseOwnActivity useOwn = Robolectric.setupActivity(UseOwnActivity.class);
        // The three failing submissions check the name, then the empty URL, then the URL's form,
        // in that order.
        type(useOwn, R.id.txt_servername_useown, "");
        click(useOwn, R.id.btn_own_useown);
        assertEquals("Server Name is Empty", error(useOwn, R.id.txt_servername_useown));

        type(useOwn, R.id.txt_servername_useown, "Mine");
        type(useOwn, R.id.txt_serverurl_useown, "");
        click(useOwn, R.id.btn_own_useown);
        assertEquals("Server URL is Empty!", error(useOwn, R.id.txt_serverurl_useown));

        type(useOwn, R.id.txt_serverurl_useown, "not a url");
        click(useOwn, R.id.btn_own_useown);
        assertEquals("Invalid PHP Server Monitor's URL!", toast());

        // A URL without a trailing slash is stored with one added, and the server is recorded as a
        // third-party one.
        type(useOwn, R.id.txt_serverurl_useown, "http://127.0.0.1:9/monitor/api");
        click(useOwn, R.id.btn_own_useown);
        assertEquals("Mine", prefs.getString("ServerName", null));
        assertEquals("http://127.0.0.1:9/monitor/api/", prefs.getString("ServerUrl", null));
        assertEquals("thirdparty", prefs.getString("ServerOwner", null));
    }

    /**
     * Opens the registration screen from the launcher and fills every field with matching
     * passwords; callers then change single fields to hit one check at a time.
     */
    private RegisterActivity fillRegistration(String email) {
        LoginActivity login = launch();
        click(login, R.id.btn_register_login);
        RegisterActivity register = (RegisterActivity) next(login).get();
        type(register, R.id.txt_firstname_registerupdate, "Ann");
        type(register, R.id.txt_lastname_registerupdate, "Lee");
        type(register, R.id.txt_email_registerupdate, email);
        type(register, R.id.txt_phone_registerupdate, "555 123");
        type(register, R.id.txt_password_registerupdate, "pass word");
        type(register, R.id.txt_confpassword_registerupdate, "pass word");
        return register;
    }

    @Test
    public void registerANewAccountThenLogIn() {
        // nanoTime gives an email not yet registered on the stub in this run.
        String email = "new." + System.nanoTime() + "@example.com";
        RegisterActivity register = fillRegistration(email);
        click(register, R.id.btn_register_registerupdate);
        assertEquals("Registration Successfull!", toast());
        assertEquals("Ann Lee", text(register.getWindow().getDecorView(), R.id.txt_company_registerupdate));

        logIn(email, "pass word");
        assertEquals(email, prefs.getString("Email", null));

        // Registering the same email a second time must be refused.
        register = fillRegistration(email);
        click(register, R.id.btn_register_registerupdate);
        assertEquals("Registration Failed!", toast());
    }

    @Test
    public void registrationFormChecks() {
        RegisterActivity register = fillRegistration("ann@example.com");
        type(register, R.id.txt_lastname_registerupdate, "");
        click(register, R.id.btn_register_registerupdate);
        assertEquals("Last Name is Empty", error(register, R.id.txt_lastname_registerupdate));

        type(register, R.id.txt_lastname_registerupdate, "Lee");
        type(register, R.id.txt_confpassword_registerupdate, "other");
        click(register, R.id.btn_register_registerupdate);
        assertEquals("Password and confirm password not same", error(register, R.id.txt_confpassword_registerupdate));

        type(register, R.id.txt_confpassword_registerupdate, "pass word");
        // ann@example is rejected by the form, while isEmailValid returns "valid" for a dotted
        // address.
        type(register, R.id.txt_email_registerupdate, "ann@example");
        click(register, R.id.btn_register_registerupdate);
        assertEquals("Invalid Email address.", error(register, R.id.txt_email_registerupdate));
        assertEquals("valid", register.isEmailValid("ann.lee@mail.example.com"));
        // None of the three rejected forms raised a toast.
        assertNull(toast());
    }

    @Test
    public void updateTheProfile() throws Exception {
        // The password holds & and a space, which would split or break the query value unless each
        // request encodes it.
        String email = newAccount("se&cret 1");
        logIn(email, "se&cret 1");
        ProfileUpdateActivity profile = Robolectric.setupActivity(ProfileUpdateActivity.class);
        // The profile screen loads the account in a background task, so the test waits for it
        // before reading the fields.
        finishTasks();
        assertEquals("Ann", text(profile.getWindow().getDecorView(), R.id.txt_firstname_profile));
        assertEquals(email, text(profile.getWindow().getDecorView(), R.id.txt_email_profile));

        // Submitting the loaded profile unchanged fails on the empty address field.
        click(profile, R.id.btn_update_profile);
        assertEquals("Address is Empty", error(profile, R.id.txt_address_profile));

        type(profile, R.id.txt_lastname_profile, "Smith");
        type(profile, R.id.txt_company_profile, "");
        type(profile, R.id.txt_address_profile, "1 Main St #2");
        type(profile, R.id.txt_city_profile, "Oslo");
        type(profile, R.id.txt_state_profile, "Oslo");
        type(profile, R.id.txt_zipcode_profile, "0150");
        type(profile, R.id.txt_country_profile, "Norway");
        click(profile, R.id.btn_update_profile);
        assertEquals("Successfully updated!", toast());

        // Logging in directly through WebServiceAdapter shows what the server now holds for the
        // account.
        JSONObject user = new JSONObject(new WebServiceAdapter().getJSONFromUrl(serverUrl()
                + "userapi.php?tag=login&email=" + email + "&app_password=" + Uri.encode("se&cret 1"))).getJSONObject("user");
        assertEquals("Ann Smith", user.getString("name"));
        assertEquals("1 Main St #2", user.getString("address1"));
        assertEquals("Norway", user.getString("country"));

        // Binding port 0 picks a free port and closing it right after leaves nothing listening, so
        // the next update request is refused and the screen must report failure.
        try (ServerSocket down = new ServerSocket(0)) {
            profile.serverURL = "http://127.0.0.1:" + down.getLocalPort() + "/";
        }
        click(profile, R.id.btn_update_profile);
        assertEquals("Update failed!", toast());
    }

    @Test
    public void changeThePassword() throws Exception {
        String email = newAccount("secret1");
        logIn(email, "secret1");
        PasswordChangeActivity change = Robolectric.setupActivity(PasswordChangeActivity.class);
        click(change, R.id.btn_changepass_changepassword);
        assertEquals("Password is Empty", error(change, R.id.txt_password_changepassword));

        type(change, R.id.txt_password_changepassword, "se&cret 2");
        type(change, R.id.txt_confpassword_changepassword, "secret3");
        click(change, R.id.btn_changepass_changepassword);
        assertEquals("Password and confirm password are not same", error(change, R.id.txt_confpassword_changepassword));

        type(change, R.id.txt_confpassword_changepassword, "se&cret 2");
        click(change, R.id.btn_changepass_changepassword);
        assertEquals("Password Updated Successfully!", toast());
        assertEquals("se&cret 2", prefs.getString("Password", null));

        // Clearing every key but ServerUrl starts the login check with no stored account.
        prefs.edit().clear().putString("ServerUrl", serverUrl()).commit();
        LoginActivity login = launch();
        type(login, R.id.txt_email_login, email);
        type(login, R.id.txt_password_login, "secret1");
        click(login, R.id.btn_login_login);
        // The old password no longer works after the change.
        assertEquals("Login Failed!", toast());
        logIn(email, "se&cret 2");
        assertEquals("se&cret 2", prefs.getString("Password", null));
    }
}
