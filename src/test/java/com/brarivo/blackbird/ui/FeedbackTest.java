package com.brarivo.blackbird.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerHost;
import com.brarivo.blackbird.musicPlayer.Web;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webstandin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	WebStandIn web;
	FeedbackActivity form;
	Button send;

	@Before
	public void setUp() throws Exception {
		web = Web.start();
		// Removing the log first lets the send test treat the file's appearance as the sign that
		// the message arrived.
		web.feedbackLog().delete();
		form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		send = (Button) form.findViewById(R.id.feedback_send);
	}

	@After
	public void tearDown() throws Exception {
		web.stop();
		web.feedbackLog().delete();
	}

	/**
	 * Sets the spinner and also calls the activity's onItemSelected with the same position, so the
	 * form switches type without a real selection event; PlayerHost.idle() then runs before the
	 * test checks the form.
	 */
	private void type(int position) {
		((Spinner) form.findViewById(R.id.feedback_spinner)).setSelection(position);
		form.onItemSelected(null, null, position, position);
		PlayerHost.idle();
	}

	@Test
	public void aMessageWithDeviceInfoReachesTheFeedbackServerDecoded() throws Exception {
		assertFalse(send.isEnabled());
		// its Base64 form holds a "+", which a query takes for a space unless escaped
		((EditText) form.findViewById(R.id.feedback_message)).setText("Love it >> 10/10");
		assertTrue(send.isEnabled());
		((CheckBox) form.findViewById(R.id.feedback_append)).setChecked(true);
		send.performClick();
		assertTrue(form.isFinishing());
		for (int i = 0; i < 200 && !web.feedbackLog().exists(); i++) {
			Thread.sleep(25); // the message is sent off the UI thread
		}
		String log = new String(Files.readAllBytes(web.feedbackLog().toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.startsWith("program=blackbird type=Message\nLove it >> 10/10\nManufacturer:"));
	}

	@Test
	public void sendNeedsAValidAddressToSubscribeAndAMessageOtherwise() {
		// At position 1 the message field is disabled and only a valid address enables send: the
		// mixed-case address keeps it off, and the lower-case one turns it on.
		type(1);
		EditText email = (EditText) form.findViewById(R.id.feedback_email);
		email.setText("Fan@Example.com");
		assertFalse(send.isEnabled());
		assertFalse(form.findViewById(R.id.feedback_message).isEnabled());
		email.setText("fan@example.com");
		assertTrue(send.isEnabled());

		// At position 2 the address left from before no longer counts, and send stays off until a
		// message is typed.
		type(2);
		assertFalse(send.isEnabled());
		((EditText) form.findViewById(R.id.feedback_message)).setText("More skins");
		assertTrue(send.isEnabled());
	}

	@Test
	public void theDetailsButtonShowsTheDeviceReport() {
		((android.view.ViewGroup) form.findViewById(R.id.feedback_append_container)).getChildAt(1).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		assertTrue(report.isShowing());
		TextView text = (TextView) ((android.view.ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
		// Expects the report to name SDK level 35.
		assertTrue(text.getText().toString().contains("SDK:35"));
	}
}
