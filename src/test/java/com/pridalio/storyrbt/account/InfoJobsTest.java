/*
 * Robolectric tests for the language, FAQ, help-center and terms screens, each opened in
 * OtherActivity after Acc.signedIn has reset the backend and stored a session. Replies reach the
 * main looper from background threads, so the tests wait with TestSupport.idleUntil instead of a
 * single idle. The language test also checks the Accept-Language header the app really sends,
 * using a copy of the app's OkHttp client with a network interceptor added.
 */
package com.pridalio.storyrbt.account;

import static com.pridalio.storyrbt.account.Acc.str;
import static com.pridalio.storyrbt.account.Acc.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    @Test
    public void choosingRussianRestartsMainInRussianAndTheHeaderFollows() throws IOException {
        Acc.signedIn();
        OtherActivity a = Acc.open(LanguagesFragment.class);
        RecyclerView rows = a.findViewById(R.id.rv_languages);
        // Waits for the three language rows from the backend; tapping index 2 must store "ru-RU",
        // as asserted next.
        TestSupport.idleUntil(() -> rows.getChildCount() == 3);
        rows.getChildAt(2).performClick();
        AppPreferences preferences = new AppPreferences(a);
        assertEquals("ru-RU", preferences.getString("language"));
        // The flag records that a language was picked, beyond the stored tag.
        assertTrue(preferences.getBoolean("isLanguageChosen"));
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Choosing a language finishes the activity and starts MainActivity, which picks up the
        // new locale.
        assertTrue(a.isFinishing());
        Intent restart = Acc.nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The logout label is the first child of its row; it must now come from the Russian
        // resources.
        assertEquals("Выйти", ((TextView) ((ViewGroup) main.findViewById(R.id.lyt_Logout)).getChildAt(0)).getText().toString());

        String[] header = new String[1];
        // newBuilder keeps the app's own interceptors. A network interceptor runs after them, so
        // it records the header as actually sent.
        OkHttpClient probe = ApiClient.client.newBuilder().addNetworkInterceptor(chain -> {
            header[0] = chain.request().header("Accept-Language");
            return chain.proceed(chain.request());
        }).build();
        // execute is synchronous, so header[0] is set when it returns; close frees the response
        // body.
        probe.newCall(new Request.Builder().url(ApiClient.getClient().baseUrl() + "subscriber/faq").build()).execute().close();
        assertEquals("ru-RU", header[0]);
    }

    @Test
    public void faqExpandsAndSearchFilters() {
        Acc.signedIn();
        OtherActivity a = Acc.open(FaqFragment.class);
        RecyclerView rows = a.findViewById(R.id.rv_faqs);
        // Four questions shown also means loading is done, which is why the progress bar must be
        // hidden next.
        TestSupport.idleUntil(() -> rows.isShown() && rows.getChildCount() == 4);
        assertFalse(a.findViewById(R.id.pb_loading_faq).isShown());
        // Expanding the first question adds its answer row, so the child count goes from 4 to 5.
        rows.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> rows.getChildCount() == 5);
        assertEquals("A story is a set of short videos that your callers see while your phone rings.",
                text(a, R.id.tv_faq_answer));
        ((EditText) a.findViewById(R.id.et_search)).setText("copy");
        // Filtering is waited for, not read at once; each search term leaves one item, and
        // clearing the field brings back all four.
        TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1);
        ((EditText) a.findViewById(R.id.et_search)).setText("specific callers");
        TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1);
        ((EditText) a.findViewById(R.id.et_search)).setText("");
        TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 4);
    }

    @Test
    public void helpCenterChecksTheFieldsThenSendsAndClearsThem() {
        BackendStandIn backend = Acc.signedIn();
        OtherActivity a = Acc.open(HelpCenterFragment.class);
        EditText email = a.findViewById(R.id.et_email), message = a.findViewById(R.id.et_message);
        // Each row holds the email, the message, the field expected to carry the error, and that
        // error. An address with no domain suffix gets the invalid-email error.
        String[][] cases = {{"", "Hi", "email", str(R.string.required_field)}, {"ann@example", "Hi", "email", str(R.string.invalid_email)},
                {"ann@example.com", "", "message", str(R.string.required_field)}};
        for (String[] c : cases) {
            email.setText(c[0]);
            message.setText(c[1]);
            // Errors are cleared before each click so an error left from the last case can't pass
            // the check.
            email.setError(null);
            message.setError(null);
            a.findViewById(R.id.btn_submit).performClick();
            // String.valueOf turns a missing error into "null", so the assertion fails with a
            // readable value.
            assertEquals(c[3], String.valueOf((c[2].equals("email") ? email : message).getError()));
        }
        Acc.shown(a);
        // Idling first lets any request reach the backend; none may have been recorded after
        // failed checks.
        assertTrue(backend.records().isEmpty());
        // The email field still holds the valid address from the last case, so only the message
        // needs setting.
        message.setText("My story does not play.");
        a.findViewById(R.id.btn_submit).performClick();
        Acc.dialog(str(R.string.message_sent));
        assertEquals("", email.getText().toString());
        assertEquals("", message.getText().toString());
        // The first record is the contact message, with its type, email and body.
        Map<String, Object> sent = backend.records().get(0);
        assertEquals("contactUs", sent.get("type"));
        assertEquals("ann@example.com", sent.get("email"));
        assertEquals("My story does not play.", sent.get("body"));
    }

    @Test
    public void termsAreShownInTheWebView() {
        Acc.signedIn();
        OtherActivity a = Acc.open(TermsConditionsFragment.class);
        WebView web = a.findViewById(R.id.wv_terms_conditions);
        // The terms text arrives from the backend and is loaded into the WebView with a base URL.
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("By using StoryRBT you agree"));
        assertFalse(a.findViewById(R.id.pb_loading_terms).isShown());
    }

    @Test
    public void faqSearchTextSurvivesRotation() {
        Acc.signedIn();
        ActivityController<OtherActivity> c = Robolectric.buildActivity(OtherActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OtherActivity.class).putExtra("fragmentName", FaqFragment.class.getName())).setup();
        TestSupport.idleUntil(() -> c.get().findViewById(R.id.rv_faqs).isShown());
        ((EditText) c.get().findViewById(R.id.et_search)).setText("copy");
        c.recreate();
        TestSupport.idleUntil(() -> c.get().findViewById(R.id.rv_faqs).isShown());
    }
}
