/*
 * Keeps one shared affiliate code that starts as a placeholder and is replaced only when a
 * background download yields a valid code. Constructing the object starts FetchCodeTask. Its
 * doInBackground reads the text file at a fixed URL into a 65-byte buffer off the main thread. Its
 * onPostExecute then trims the text on the main thread and stores it only if it consists entirely
 * of letters and digits.
 */
package app.data2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

public class AffiliateInfo {
    public static AffiliateInfo instance;

    public String affiliateCode = "YOUR_AFFILIATE_CODE";

    public static AffiliateInfo getInstance() {
        if (instance == null) instance = new AffiliateInfo();
        return instance;
    }

    public AffiliateInfo() {
        new FetchCodeTask().execute();
    }

    public class FetchCodeTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            try (InputStream is = new URL("https://affiliate.example/id/idapp.txt").openStream()) {
                DataInputStream dis = new DataInputStream(is);

                int maximumLength = 65;
                byte[] thebuffer = new byte[maximumLength];

                int theTotalNumberRead = 0;
                do {
                    // One read can return fewer bytes than asked, so the loop keeps reading into
                    // the unfilled tail until the stream ends or the buffer is full.
                    int theCurrentNumberRead = dis.read(thebuffer, theTotalNumberRead, maximumLength - theTotalNumberRead);
                    if (theCurrentNumberRead <= 0) {
                        return new String(thebuffer, 0, theTotalNumberRead, Charset.forName("UTF-8"));
                    }
                    theTotalNumberRead += theCurrentNumberRead;
                } while (theTotalNumberRead < maximumLength);
                // A response filling the whole buffer yields an empty code.
            } catch (IOException e) { // MalformedURLException, UnknownHostException, FileNotFoundException...
            }
            // Any I/O failure also ends here, and onPostExecute then rejects the empty result and
            // keeps the current code.
            return "";
        }

        @Override
        public void onPostExecute(String code) {
            code = code.trim();
            if (code.isEmpty() || !code.matches("^[a-zA-Z0-9]+$")) {
                Log.w("ServerInfo", "Invalid affiliate code: " + code);
            } else {
                Log.d("ServerInfo", "New affiliate code: " + code);
                affiliateCode = code;
            }
        }
    }
}
