/*
 * Posts a title, text, link and picture to the user's Facebook feed. It first authorizes with
 * publish_stream using the app id from resources. The post is made only inside the completion
 * callback. Errors are logged, and a failed post also shows a toast.
 */
package ch.draveren;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookUtil {
	private static final int FACEBOOK_WEB_AUTH_ACTIVITY_CODE = -1;
	private static final String[] FACEBOOK_PERMITIONS = { "publish_stream" };

	public static void share(final Activity activity, final String title, final String text, final String link, final String image) {

		String app_id = activity.getResources().getString(R.string.facebook_app_id);
		final Facebook facebookClient = new Facebook(app_id);
		facebookClient.authorize(activity, FACEBOOK_PERMITIONS, FACEBOOK_WEB_AUTH_ACTIVITY_CODE, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				// A post is made only when the result is non-empty and has no post_id key.
				if (!values.isEmpty() && !values.containsKey("post_id")) {
					try {
						Bundle parameters = new Bundle();
						// Title and text are joined with two line breaks, then flattened from HTML
						// to plain text.
						parameters.putString("message", Html.fromHtml(title + "<br><br>" + text).toString());
						parameters.putString("picture", image);
						parameters.putString("link", link);
						// The response is not read; only a thrown exception counts as a failure.
						facebookClient.request("me/feed", parameters, "POST");
					} catch (Exception e) {
						Log.e("FB", "Feed post failed", e);
						Toast.makeText(activity, R.string.message_not_sent, Toast.LENGTH_LONG).show();
					}
				}
			}

			public void onFacebookError(FacebookError e) {
				Log.e("FB", e.getMessage());
			}

			public void onError(DialogError e) {
				Log.e("FB", e.getMessage());

			}

			public void onCancel() {
			}
		});
	}
}
