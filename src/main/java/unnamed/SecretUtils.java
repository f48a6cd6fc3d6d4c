/*
 * Extracts the secret query value from a URI, falling back to splitting the raw content text, and
 * rejects any result containing 8 or 9.
 */
package unnamed;

import android.net.Uri;

public class SecretUtils {
    private static String[] partOfUrl;

    public static Uri parseUri(String input) {
        return input != null ? Uri.parse(input) : null;
    }

    public static String getSecret(Uri uri, String content) {
        String secret = "";
        try {
            // A null Uri or an absent parameter throws NullPointerException and sends control to
            // the text split; for content x?secret=AB10&y=1, a parsed Uri yields ABIO, while the
            // fallback keeps AB10 unnormalized.
            secret = normalizeSecret(uri.getQueryParameter("secret"));
        } catch (UnsupportedOperationException e) {

        } catch (NullPointerException e) {
            if (!content.contains("secret=")) {
                secret = "";
            } else {
                partOfUrl = content.split("secret=", -1);
                secret = partOfUrl[1].split("&")[0];
            }
        } catch (Exception e) {
            secret = partOfUrl[1];
        }

        if (secret == null || secret.length() == 0) {
            secret = "";
        }

        if (secret.contains("8") || secret.contains("9")) {
            secret = "";
        }
        return secret;
    }

    public static String normalizeSecret(String secret) {
        return secret.replace('1', 'I').replace('0', 'O');
    }
}
