/*
 * Robolectric tests that drive the account screens through their view bindings. They cover field
 * validation on register, login and device linking, how the server's replies are shown, the
 * session stored after login, and which activity each link or button starts. Every test talks to
 * the Api server touched in setUp. A random email per instance keeps registrations from colliding.
 * Some replies come as dialogs, read with awaitMessage and answered with clickDialog. Others come
 * as toasts, polled with waitFor because the reply arrives asynchronously.
 */
package com.obmerex.live2

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.textfield.TextInputLayout
import com.obmerex.live2.activities.LinkDevicesActivity
import com.obmerex.live2.activities.LoginActivity
import com.obmerex.live2.activities.RegisterActivity
import com.obmerex.live2.activities.WebviewActivity
import com.obmerex.live2.activities.mobile.HomeActivity
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.databinding.ActivityLinkDevicesBinding
import com.obmerex.live2.databinding.ActivityLoginBinding
import com.obmerex.live2.databinding.ActivityRegisterBinding
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 8 and 9: register, log in, link a TV, web pages. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance for each test, so each test registers an address the server has
     * not seen yet.
     */
    private val email = "viewer-${UUID.randomUUID()}@example.com"

    @Before
    fun setUp() {
        // Evaluated only for its effect, before any screen sends a request.
        Api.server
    }

    /**
     * The first child of the content frame is the root inflated by setContentView, which is what
     * the generated bindings bind to.
     */
    private fun root(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * Each entry is null where that field shows no error, so one list compares the state of all
     * fields at once.
     */
    private fun errors(vararg fields: TextInputLayout) = fields.map { it.error?.toString() }

    @Test
    fun registerChecksNameEmailPasswordInOrderThenShowsTheServerMessage() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val b = ActivityRegisterBinding.bind(root(activity))
        b.etName.setText("Al")
        b.etEmail.setText("not an email")
        // With a short name and a bad email, only the name gets an error. Checks stop at the first
        // failing field, and the next clicks show that each earlier error is cleared once its
        // field is fixed.
        b.btnRegister.performClick()
        assertEquals(listOf("Name minimum 6 character", null, null), errors(b.tilName, b.tilEmail, b.tilPassword))
        b.etName.setText("Alex Viewer")
        b.btnRegister.performClick()
        assertEquals(listOf(null, "invalid email", null), errors(b.tilName, b.tilEmail, b.tilPassword))
        b.etEmail.setText(email)
        // Five characters fail the six-character minimum; secret1 below has seven.
        b.etPassword.setText("12345")
        b.btnRegister.performClick()
        assertEquals(listOf(null, null, "Password minimum 6 character"), errors(b.tilName, b.tilEmail, b.tilPassword))

        b.etPassword.setText("secret1")
        // A valid form reaches the server. Success comes as a dialog whose positive button
        // finishes the screen.
        b.btnRegister.performClick()
        assertEquals("Registration successful, please log in", awaitMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // The same email again: the server's refusal comes as a toast and the screen stays.
        val again = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val b2 = ActivityRegisterBinding.bind(root(again))
        b2.etName.setText("Alex Viewer")
        b2.etEmail.setText(email)
        b2.etPassword.setText("secret1")
        b2.btnRegister.performClick()
        // The screen must stay open after the refusal.
        waitFor { latestToast() == "This email is already registered" }
        assertTrue(!again.isFinishing)

        // The terms link opens WebviewActivity and passes the page address as the URL extra.
        b2.tvTerm.performClick()
        val page = nextStarted()!!
        assertEquals(WebviewActivity::class.java.name, page.component?.className)
        assertTrue(page.getStringExtra("URL")!!.endsWith("termsandconditions"))
    }

    /**
     * Fills both login fields and submits. Returns the activity and binding so callers can read
     * errors or click further.
     */
    private fun login(password: String): Pair<LoginActivity, ActivityLoginBinding> {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = ActivityLoginBinding.bind(root(activity))
        b.etEmail.setText(email)
        b.etPassword.setText(password)
        b.btnLogin.performClick()
        return activity to b
    }

    @Test
    fun loginChecksFieldsAndRefusesWrongPasswords() {
        // With a valid email and an empty password, only the password field is flagged.
        val (_, b) = login("")
        assertEquals(listOf(null, "password is mandatory"), errors(b.tilEmail, b.tilPassword))
        b.etPassword.setText("12345")
        b.btnLogin.performClick()
        assertEquals("Password minimum 6 character", b.tilPassword.error)
        // Clearing the email then puts an error on the email field.
        b.etEmail.setText("")
        b.btnLogin.performClick()
        assertEquals("Email is mandatory", b.tilEmail.error)

        // Registering through Api directly skips the register screen, so only the login path is
        // under test.
        Api.call("register", "name" to "Alex Viewer", "email" to email, "password" to "secret1")
        login("wrong-password")
        // A refused login must leave no session token in the preferences.
        assertEquals("Wrong email or password", awaitMessage())
        assertNull(prefs().getString(SESSION_TOKEN_STORAGE, null))

        // The first login screen is still open and supplies the register button and the policy
        // link.
        b.btnRegister.performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted()!!.component?.className)
        b.tvPolicy.performClick()
        assertTrue(nextStarted()!!.getStringExtra("URL")!!.endsWith("privacy"))
    }

    @Test
    fun loginStoresTheSessionAndOpensHomeOnlyWhenSubscribed() {
        val password = "secret1 " // registration keeps the space, so login must send it too
        Api.call("register", "name" to "Alex Viewer", "email" to email, "password" to password)
        login(password)
        // An unsubscribed user still gets a stored token, but no next screen is started.
        assertEquals("Your subscription is not active, please subscribe first", awaitMessage())
        assertTrue(prefs().getString(SESSION_TOKEN_STORAGE, null) != null)
        assertNull(nextStarted())

        // Once the server holds a subscription ending seven days ahead, the same login opens Home
        // in a new task.
        Api.server.setSubscription(email, LocalDate.now().plusDays(7).toString())
        login(password)
        val home = awaitStarted()
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The stored user id must match the user_id the server returns for the same credentials.
        assertEquals(Api.call("login", "email" to email, "password" to password).getString("user_id"),
            prefs().getString(USER_ID_STORAGE, null))
    }

    @Test
    fun linkDevicesPairsAWaitingTvCode() {
        // Linking needs a logged-in session.
        storeSession(Api.newUser())
        val activity = Robolectric.buildActivity(LinkDevicesActivity::class.java).setup().get()
        val b = ActivityLinkDevicesBinding.bind(root(activity))
        // Four characters fail the six-character minimum, so no request is made and no dialog
        // appears.
        b.etSecret.setText("AB12")
        b.btnLinkDevice.performClick()
        assertEquals("Secret code minimum 6 character", b.tilSecret.error)
        assertNull(latestDialog())

        // A well-formed code the server has never seen is refused with a toast.
        b.etSecret.setText("ZZ9999")
        b.btnLinkDevice.performClick()
        waitFor { latestToast() == "Code not found" }

        // The TV side first announces the code through check_pair_tv with platform TV. Only then
        // can the phone link it, and afterwards the same call reports status 200.
        Api.call("check_pair_tv", "code" to "AB12CD", "platform" to "TV")
        b.etSecret.setText("AB12CD")
        b.btnLinkDevice.performClick()
        waitFor { latestToast() == "Linking to device successful" }
        assertEquals(200, Api.call("check_pair_tv", "code" to "AB12CD").getInt("status"))
    }

    @Test
    fun webviewLoadsTheUrlExtra() {
        // WebviewActivity must load exactly the address given in the URL extra.
        val intent = Intent(app, WebviewActivity::class.java).putExtra("URL", "https://example.com/privacy")
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        assertEquals("https://example.com/privacy", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
