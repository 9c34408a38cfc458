/*
 * Exercises the help section reached from the drawer: the FAQ list and the two feedback forms. FAQ
 * checks match bracketed entries in the FAQ fragment's texts, so a question is present from the
 * start and its answer appears only after its row is tapped. The report and suggestion forms are
 * filled in, checked for when their send button becomes enabled, and sent. Each is then compared
 * with the last body the server stored for /api/user/report.
 */
package br.com.fenrofen.rbt.account;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.main.help.faq.FaqFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTest {

    /**
     * Needs the FAQ fragment to have a view. Otherwise Ui.fragment returns null and reading its
     * view throws.
     */
    private static String texts(AppHost host) {
        return Ui.texts(Ui.fragment(host, FaqFragment.class).getView());
    }

    /**
     * The list must be non-empty, or get(size - 1) throws. The tests rely on the last element
     * being the most recent send.
     */
    private static JsonObject lastReport() {
        List<JsonObject> reports = AppHost.server().stored("/api/user/report");
        return reports.get(reports.size() - 1);
    }

    @Test
    public void faqListsTheQuestionsAndOpensAnAnswer() {
        AppHost host = Ui.home("987700201", false);
        Ui.menu(host, R.id.rbt_fab_help_drawer_menu);
        Ui.tap(host, R.id.rbt_help_faq);
        Ui.on(host, "FaqFragment");
        // The first question is awaited because the list loads after the fragment shows; the
        // answer text must be absent before any row is tapped.
        host.waitFor("the questions", 20000, () -> texts(host).contains("[Como me doy de baja?]"));
        assertTrue(texts(host).contains("[Que es un tono de espera?]"));
        assertFalse(texts(host).contains("Es la musica que escuchan"));

        // Ui.view finds the first row with this id, and that row's answer is the one awaited next.
        Ui.tap(host, R.id.rbt_faqItem_mainLl);
        host.waitFor("the answer", 5000, () -> texts(host).contains(
                "[Es la musica que escuchan las personas que te llaman mientras esperan que contestes.]"));
    }

    @Test
    public void errorReportAndSuggestionAreSentOnceTheFormIsValid() {
        AppHost host = Ui.home("987700202", false);
        Ui.menu(host, R.id.rbt_fab_help_drawer_menu);
        Ui.tap(host, R.id.rbt_help_report_error);
        Ui.on(host, "HelpErrorReportFragment");
        ((RadioGroup) Ui.view(host, R.id.rbt_error_report_radio_group)).getChildAt(1).performClick();
        ((EditText) Ui.view(host, R.id.rbt_error_report_email_input)).setText("ana.correo.pe");
        ((EditText) Ui.view(host, R.id.rbt_error_report_message_input)).setText("No suena mi tono");
        // An email without an @ keeps the next button disabled even with a type and a message set;
        // with the valid address it becomes enabled.
        assertFalse(Ui.view(host, R.id.rbt_report_error_bt_next).isEnabled());
        ((EditText) Ui.view(host, R.id.rbt_error_report_email_input)).setText("ana@correo.pe");
        assertTrue(Ui.view(host, R.id.rbt_report_error_bt_next).isEnabled());

        Ui.network(false);
        // Offline, sending shows the check-internet toast and leaves the input form on screen. The
        // second send, online, replaces the form with the thanks message.
        Ui.tap(host, R.id.rbt_report_error_bt_next);
        host.waitFor("the toast", 20000, () -> Ui.string(R.string.rbt_error_report_check_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Ui.shown(host, R.id.rbt_error_report_input_view));
        Ui.network(true);
        Ui.tap(host, R.id.rbt_report_error_bt_next);
        host.waitFor("the thanks", 20000, () -> Ui.shown(host, R.id.rbt_error_report_send_success_message));
        assertFalse(Ui.shown(host, R.id.rbt_error_report_input_view));
        JsonObject report = lastReport();
        // Choosing the second radio option must yield this comment type. The email, the message
        // and the signed-in number are sent in the same body.
        assertEquals("ERROR - Activación de tonos", report.get("commentType").getAsString());
        assertEquals("ana@correo.pe", report.get("userEmail").getAsString());
        assertEquals("No suena mi tono", report.get("message").getAsString());
        assertEquals("987700202", report.get("userId").getAsString());

        host.top().onBackPressed();
        Ui.on(host, "HelpFragment");
        Ui.tap(host, R.id.rbt_help_users_sugestions);
        Ui.on(host, "HelpSugestionFragment");
        ((EditText) Ui.view(host, R.id.rbt_help_users_sugestions_message_input)).setText("Mas tonos de salsa");
        // A message alone leaves the suggestion's send button disabled; it needs the email too.
        assertFalse(Ui.view(host, R.id.rbt_help_users_sugestions_send_button).isEnabled());
        ((EditText) Ui.view(host, R.id.rbt_help_users_sugestions_email_input)).setText("ana@correo.pe");
        Ui.tap(host, R.id.rbt_help_users_sugestions_send_button);
        host.waitFor("the thanks", 20000, () -> Ui.shown(host, R.id.rbt_help_users_sugestions_send_success_message));
        // Read after the thanks shows, so the last stored report is the suggestion just sent, with
        // type SUGESTION.
        assertEquals("SUGESTION", lastReport().get("commentType").getAsString());
        assertEquals("Mas tonos de salsa", lastReport().get("message").getAsString());
    }
}
