/*
 * Unit-checks app rules without UI: operator code mapping in GatheredData.setOperator, the speed
 * formatting thresholds, and the signing of backend URLs built by MyApplication. It runs under
 * AppTestRunner with the application from RuntimeEnvironment. The field d is used by the last two
 * tests, and the signing test installs it into the app.
 */
package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cz.galveto.dsl.entities.ConfigResponse;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.tools.MyApplication;

@RunWith(AppTestRunner.class)
public class RulesTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final GatheredData d = new GatheredData(app);

    @Test
    public void setOperatorMapsCzechCodesAndFallsBack() {
        // Each row holds the code, the operator name passed in, the expected provider and the
        // expected internal id. Codes 23001 to 23003 map to fixed names and ids, and 23099 falls
        // back to the 23003 entry. The other codes keep the given name, or unknown when it is
        // empty, with an empty id.
        String[][] cases = {{"23001", "x", app.getString(R.string.tmobile_name), app.getString(R.string.tmobile_id)},
                {"23002", "x", app.getString(R.string.o2_name), app.getString(R.string.o2_id)},
                {"23003", "x", app.getString(R.string.vodafone_name), app.getString(R.string.vodafone_id)},
                {"23099", "x", app.getString(R.string.vodafone_name), app.getString(R.string.vodafone_id)},
                {"26201", "Telekom.de", "Telekom.de", ""}, {"26202", "", app.getString(R.string.unknown), ""},
                {"abc", "Other", "Other", ""}};
        for (String[] c : cases) {
            GatheredData g = new GatheredData(app);
            g.setOperator(c[0], c[1]);
            assertEquals(c[0], c[2], g.provider);
            assertEquals(c[0], c[3], g.internalProviderId);
            // providerId must be the raw code as given, even abc.
            assertEquals(c[0], g.providerId);
        }
    }

    @Test
    public void speedsShowInKbpsOrMbitByThresholds() {
        // Pairs each bps value with its expected number, and the trailing M or k picks the unit.
        // For example, 1000000 shows 1.00 M while 999999 shows 1000 k, and 10000 shows 10.0 k
        // while 9990 shows 9.99 k, so fewer decimals are shown as the value grows.
        long[] values = {100000000, 10000000, 1000000, 999999, 10000, 9990};
        String[] shown = {"100 M", "10.0 M", "1.00 M", "1000 k", "10.0 k", "9.99 k"};
        for (int i = 0; i < values.length; i++) {
            d.bps = values[i];
            d.upload = values[i];
            String unit = app.getString(shown[i].endsWith("M") ? R.string.mbits : R.string.kbps);
            // Drops the one-letter marker and appends the unit text; for example, 100 M becomes
            // 100 followed by the mbits string.
            String expected = shown[i].substring(0, shown[i].length() - 1) + unit;
            assertEquals(expected, d.getDownloadForDisplay());
            assertEquals(expected, d.getUploadForDisplay());
        }
    }

    @Test
    public void urlsAreSignedWithOneKeptUserId() throws Exception {
        app.setGatheredData(d);
        Uri config = Uri.parse(app.buildConfigUrl());
        Uri history = Uri.parse(app.buildHistoryUrl());
        // The id has 32 characters, is the same in both URLs and is kept in d.userId, so it is
        // created once and reused.
        String id = config.getQueryParameter("user_identifier");
        assertEquals(32, id.length());
        assertEquals(id, history.getQueryParameter("user_identifier"));
        assertEquals(id, d.userId);
        // A configuration with server 1 is set before buildResultsUrl; only that URL's scheme is
        // checked.
        app.setConfig(app.getGson().fromJson("{\"server\":1}", ConfigResponse.class));
        assertEquals("https", Uri.parse(app.buildResultsUrl()).getScheme());
        for (Uri u : new Uri[]{config, history}) {
            assertEquals("https", u.getScheme());
            // The signature is the lowercase 32-digit hex MD5 of a JSON object with
            // user_identifier and then timestamp, followed directly by the salt. Key order matters
            // because the string is hashed exactly as built.
            String query = "{\"user_identifier\":\"" + id + "\",\"timestamp\":\"" + u.getQueryParameter("timestamp") + "\"}";
            byte[] md5 = MessageDigest.getInstance("MD5").digest((query + "YOUR_SIGNATURE_SALT").getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%032x", new BigInteger(1, md5)), u.getQueryParameter("signature"));
        }
    }
}
