/*
 * Handles a new push ID from the push SDK. It stores the ID in the SDK, fetches pending update
 * records and builds a JSON body from them. It then posts that body through PushIdRefreshTask and
 * blocks until the task ends. Afterward, the activity's rtnCode decides between refreshing the SDK
 * push ID with the last record's clientId and setting biometricInProgress. Nothing further happens
 * when setPushId or getErrorCode returns nonzero, or when no records arrive.
 */
package app.hybrid;

import com.miterio.cgpushsdk.PushIDCallback;
import com.miterio.cgpushsdk.UpdateInfo;
import com.ralnerel.wbank.MainActivity;
import text.ItemFormatter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class PushIdCallbackImpl implements PushIDCallback {

    public final MainActivity activity;

    public PushIdCallbackImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPushId(String pushId) {
        int result = activity.pushSdk.setPushId(pushId);

        // Only a zero result from setPushId continues. Any other result does nothing.
        if (result == 0) {

            UpdateInfo[] updateInfos = activity.pushSdk.getUpdates();
            int status = activity.pushSdk.getErrorCode();

            if (status == 0) {
                if (updateInfos.length != 0) {

                    String account = "";
                    // jsonPayload is overwritten on each pass, so only the last record's JSON
                    // reaches the server.
                    String jsonPayload = "";
                    for (int i = 0; i < updateInfos.length; i++) {
                        account = ItemFormatter.concat(new StringBuilder(account).append(updateInfos[i].account).append("\n")
                                .append(updateInfos[i].clientId).append("\n").append(updateInfos[i].token).append("\n")
                                .append(updateInfos[i].pushUrl).append("\n"), updateInfos[i].serialNumber, "\n\n");
                        // sid is the account with its first three characters dropped, so the
                        // account must have at least three characters or substring throws; for
                        // example "ABC12345" gives sid "12345".
                        jsonPayload = ItemFormatter.concat(new StringBuilder("{\"sid\":\"").append(updateInfos[i].account.substring(3))
                                .append("\",\"acctNo\":\"").append(updateInfos[i].account).append("\",\"serial\":\"")
                                .append(updateInfos[i].serialNumber).append("\",\"pushId\":\"").append(updateInfos[i].token)
                                .append("\",\"appId\":\"").append(activity.appId).append("\",\"appName\":\""), activity.appName,
                                "\",\"deviceOSType\":\"Android\"}");
                    }

                    // Refresh the push ID
                    String headerValue = updateInfos[updateInfos.length - 1].clientId;
                    try {
                        // get() blocks this thread until the POST and its response parsing finish,
                        // so rtnCode below is read only after the task has run; a failure is only
                        // printed.
                        CompletableFuture.runAsync(new PushIdRefreshTask(this, jsonPayload)).get();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Only "0000" passes headerValue to refreshPushId. Any other code sets
                    // biometricInProgress.
                    if (activity.rtnCode.equals("0000")) {
                        activity.pushSdk.refreshPushId(headerValue);
                    } else {
                        activity.biometricInProgress = true;
                    }
                }
            }
        }
    }
}
