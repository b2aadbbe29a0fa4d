/*
 * Posts a JSON body to the WBank/RefreshMotpPushID endpoint under the activity's baseUrl and hands
 * the response stream to the activity's parseRespCode. A non-200 reply or any exception sets
 * tokenReady to false. showMessage is set to true on success, on a non-200 reply and after any
 * exception.
 */
package app.hybrid;

import com.ralnerel.wbank.MainActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public final class PushIdRefreshTask implements Runnable {
    public final PushIdCallbackImpl owner;
    public final String body;

    public PushIdRefreshTask(PushIdCallbackImpl pushIdCallbackImpl, String body) {
        this.owner = pushIdCallbackImpl;
        this.body = body;
    }

    @Override
    public final void run() {
        MainActivity activity = owner.activity;
        Objects.requireNonNull(activity);
        try {
            // The path is appended directly, so baseUrl must end with a slash.
            String url = activity.baseUrl + "WBank/RefreshMotpPushID";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body arrives intact only if
            // it is plain ASCII.
            stream.writeBytes("" + body);
            stream.flush();
            stream.close();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // On a non-200 status the body comes from the error stream, because getInputStream
            // throws for error codes.
            if (responseCode == 200) {
                activity.parseRespCode(connection.getInputStream());
            } else {
                activity.parseRespCode(connection.getErrorStream());
                activity.tokenReady = false;
            }
            connection.disconnect();
            activity.showMessage = true;
        } catch (Exception e) {
            e.printStackTrace();
            activity.tokenReady = false;
            activity.showMessage = true;
        }
    }
}
