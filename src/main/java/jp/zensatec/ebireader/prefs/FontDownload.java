/*
 * Lets the user fetch four font files from the server into the app's data directory, and shows
 * which of them are already present. onCreate fixes the target paths. onStart and the end of each
 * run refresh the status labels, and the download button starts a single DownloadTask. The task
 * first fetches a digest list of expected MD5 values, then for each font downloads an encoded
 * file, passes it through EBook to produce the font, and keeps the result only if its MD5 matches
 * the list. A failure removes the files of the font being processed and reports the step reached.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telledex.androidlib.crypt.Digest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AsyncTaskBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.Utils;
import jp.zensatec.ebireader.ui.CustomAlert;
import jp.zensatec.libebook.book.EBook;

public class FontDownload extends ActivityBase implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "FontDownload";

    private String mFilesDir;
    private String HonbunPath;
    private String MidashiPath;
    private String OtherFontPath1;
    private String OtherFontPath2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_font);
        findViewById(R.id.download).setOnClickListener(this);

        mFilesDir = this.getFilesDir().getAbsolutePath();
        // getFilesDir() ends in "/files", so cutting those six characters leaves its parent
        // directory; every font and temporary file below is placed there, beside the files
        // directory rather than inside it.
        mFilesDir = mFilesDir.substring(0, mFilesDir.length() - "/files".length());
        if (Build.VERBOSE) Log.d(LOG_TAG, "FONT filesDir=" + mFilesDir);
        HonbunPath = mFilesDir + "/YuMinPr6N-M.otf";
        MidashiPath = mFilesDir + "/IPA_EX_GOTHIC.ttf";
        OtherFontPath1 = mFilesDir + "/YUMINCHO_EXTERNAL.ttf";
        OtherFontPath2 = mFilesDir + "/HANAZONO_EXTERNAL.ttf";
        if (Build.VERBOSE) Log.d(LOG_TAG, "Honbun: " + HonbunPath + ", Midashi: " + MidashiPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateUI();
    }

    // for interface OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                startDownloader();
                break;
        }
    }

    // for menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Labels are only ever switched to "downloaded", never back; the third label needs both
     * external font files to exist.
     */
    private void updateUI() {
        File file = new File(HonbunPath);
        if (file.exists()) {
            ((TextView)findViewById(R.id.font1)).setText(R.string.downloaded);
        }

        file = new File(MidashiPath);
        if (file.exists()) {
            ((TextView)findViewById(R.id.font2)).setText(R.string.downloaded);
        }

        file = new File(OtherFontPath1);
        File file2 = new File(OtherFontPath2);
        if (file.exists() && file2.exists()) {
            ((TextView)findViewById(R.id.font3)).setText(R.string.downloaded);
        }
    }

    /**
     * Non-null while a task runs, so repeated taps start no second download; it is cleared again
     * in onPostExecute and onCancelled.
     */
    private DownloadTask mDownloader = null;

    private void startDownloader() {
        if (mDownloader == null) {
            mDownloader = new DownloadTask();
            mDownloader.execute();
        }
    }

    /**
     * Runs the whole sequence off the UI thread and returns 0 on success or -1 on failure.
     * currentStep is set to 1 after the digest list and to 10, 20, 30 or 40 before each font. It
     * is then raised by one at each stage inside retreiveFont and downloadFont, so the step shown
     * in the error dialog tells where the run stopped.
     */
    private class DownloadTask extends AsyncTaskBase<Void, Integer, Integer> {
        @SuppressWarnings("hiding")
        private static final String LOG_TAG = "FontDownload#DownloadTask";

        /**
         * Set only when an exception is caught; its presence decides whether the step and
         * exception class name are added to the error message.
         */
        String errMsg = null;
        int currentStep = 0;

        @Override
        protected void onPreExecute() {
            // onProgressUpdate later writes into mProgress, which comes from AsyncTaskBase.
            super.onPreExecute(FontDownload.this, R.string.downloading_font, true);
        }

        @Override
        protected Integer doInBackground(Void... args) {
            // dlfont.digest
            String url = Build.server("https://fonts.example/ebifx/dlfont.digest");
            Map<String, String> sum = new HashMap<String, String>();
            File desfont = null;
            File defile = null;
            try {
                defile = new File(mFilesDir + "/dlfont.digest");
                downloadFont(url, defile);
                // The first line of the digest file is skipped; every later line must be
                // "name,value", and a line with no comma throws on ary[1], which ends the run
                // through the catch block. Repeated names overwrite each other in the map.
                BufferedReader reader = new BufferedReader(new FileReader(defile));
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] ary = line.split(",");
                    sum.put(ary[0], ary[1]);
                }
                reader.close();
                currentStep = 1;

                if (Build.VERBOSE) Log.d(LOG_TAG, "sum:" + sum);
                // Exactly four distinct names are required, matching the four fonts looked up
                // below.
                if (sum.size() != 4) {
                    return -1;
                }

                currentStep = 10;
                publishProgress(R.string.YuMin);
                url = Build.server("https://fonts.example/ebifx/YuMinPr6N-M-otf.ebifx");
                defile = new File(mFilesDir + "/YuMinPr6N-M-otf.ebifx");
                desfont = new File(HonbunPath);
                // Worked step count for this font when nothing is on disk yet: retreiveFont raises
                // currentStep to 11 and 12, downloadFont to 13, 14 and 15, and retreiveFont to 16
                // before decoding.
                int result = retreiveFont(url, defile, desfont, sum.get("YuMinPr6N-M.otf"));
                // On failure both the encoded file and the written or mismatching font are
                // removed, so the next run begins this font from scratch; on success only the
                // encoded file is deleted.
                if (result != 0) {
                    Utils.deleteFile(defile);
                    Utils.deleteFile(desfont);
                    return result;
                }
                Utils.deleteFile(defile);

                currentStep = 20;
                publishProgress(R.string.IPAGothic);
                url = Build.server("https://fonts.example/ebifx/IPA_EX_GOTHIC-ttf.ebifx");
                defile = new File(mFilesDir + "/IPA_EX_GOTHIC-ttf.ebifx");
                desfont = new File(MidashiPath);
                result = retreiveFont(url, defile, desfont, sum.get("IPA_EX_GOTHIC.ttf"));
                if (result != 0) {
                    Utils.deleteFile(defile);
                    Utils.deleteFile(desfont);
                    return result;
                }
                Utils.deleteFile(defile);

                currentStep = 30;
                publishProgress(R.string.other_font);
                url = Build.server("https://fonts.example/ebifx/YUMINCHO_EXTERNAL-ttf.ebifx");
                defile = new File(mFilesDir + "/YUMINCHO_EXTERNAL-ttf.ebifx");
                desfont = new File(OtherFontPath1);
                result = retreiveFont(url, defile, desfont, sum.get("YUMINCHO_EXTERNAL.ttf"));
                if (result != 0) {
                    Utils.deleteFile(defile);
                    Utils.deleteFile(desfont);
                    return result;
                }
                Utils.deleteFile(defile);

                // No progress message is published for this font, so the label set for the
                // previous one stays shown.
                currentStep = 40;
                url = Build.server("https://fonts.example/ebifx/HANAZONO_EXTERNAL-ttf.ebifx");
                defile = new File(mFilesDir + "/HANAZONO_EXTERNAL-ttf.ebifx");
                desfont = new File(OtherFontPath2);
                result = retreiveFont(url, defile, desfont, sum.get("HANAZONO_EXTERNAL.ttf"));
                if (result != 0) {
                    Utils.deleteFile(defile);
                    Utils.deleteFile(desfont);
                    return result;
                }
                Utils.deleteFile(defile);

                return result;
            } catch (Exception ex) {
                errMsg = ex.getClass().getName();
                if (Build.VERBOSE) ex.printStackTrace();
                if (defile != null) {
                    Utils.deleteFile(defile);
                }
                if (desfont != null) {
                    Utils.deleteFile(desfont);
                }
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                if (Build.VERBOSE) Log.d(LOG_TAG, "result: " + result);

                // result is 0 only when all four fonts matched their listed MD5 values.
                if (result == 0) {
                    CustomAlert.showInfo(mContext, R.string.font_downloaded, null);
                } else {
                    String errmsg = FontDownload.this.getString(R.string.failed_to_download_font);
                    if (errMsg != null) {
                        // Step and exception class are added only on the exception path, since
                        // errMsg is set nowhere else.
                        errmsg += ("\n\nSTEP: " + currentStep + "\n\n" + errMsg);
                    }
                    CustomAlert.showError(mContext, errmsg, null);
                }

                updateUI();
            } catch (Exception ex) {
                if (Build.VERBOSE) ex.printStackTrace();
            }

            // Cleared outside the try so that a failure while showing the dialog still allows
            // another download.
            mDownloader = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDownloader = null;
        }

        // for AsyncTask
        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // values[0] is a string resource id naming the font, appended after the
                // downloading message and two spaces.
                String msg = FontDownload.this.getString(R.string.downloading_font) + "  " + FontDownload.this.getString(values[0]);
                if (mProgress != null) {
                    TextView tv = (TextView)mProgress.findViewById(R.id.message);
                    tv.setText(msg);
                }
            } catch (Exception ex) {
                if (Build.VERBOSE) ex.printStackTrace();
            }
        }

        /**
         * Returns 0 when desfont ends up with an MD5 equal to md5target, case ignored, and -1
         * otherwise. An existing font is checked and kept or rejected without any download, and an
         * encoded file already on disk is reused instead of fetched again. A null md5target never
         * matches, so it yields -1.
         */
        private int retreiveFont(String url, File defile, File desfont, String md5target) throws Exception {
            int resp = 0;

            if (Build.VERBOSE) Log.d(LOG_TAG, url + " => " + defile.getPath());
            currentStep++;

            if (desfont.exists()) {
                byte[] bfontsum = getFontSum(desfont);
                String fontsum = Digest.byte2HexString(bfontsum);
                if (fontsum.equalsIgnoreCase(md5target)) {
                    return 0;
                } else {
                    return -1;
                }
            }
            currentStep++;

            if (defile.exists() == false) {
                resp = downloadFont(url, defile);
            }
            currentStep++;

            if (resp == 0 && defile.exists()) {
                // decode
                if (Build.VERBOSE) Log.d(LOG_TAG, "decoding: " + defile.getPath() + " => " + desfont.getPath() + " : " + md5target);
                byte[] bytesum = decodeFile(defile, desfont);
                if (Build.VERBOSE) Log.d(LOG_TAG, "md5: " + Digest.byte2HexString(bytesum));
                String fontsum = Digest.byte2HexString(bytesum);
                if (fontsum.equalsIgnoreCase(md5target)) {
                    return 0;
                }
            }
            return -1;
        }

        /**
         * Makes two requests: connect() on the first only supplies the content length for the log,
         * while the body is read from url.openStream(). Network and file errors propagate as
         * IOException to the caller.
         */
        private int downloadFont(String urlStr, File outFile) throws IOException {
            if (Build.VERBOSE) Log.d(LOG_TAG, "downloadFont: " + urlStr + " => " + outFile);
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.connect();

            int fileLength = conn.getContentLength();
            if (Build.VERBOSE) Log.d(LOG_TAG, "downloadFont: fileLength=" + fileLength);

            currentStep++;

            InputStream input = null;
            OutputStream out = null;
            long totalSize = 0;
            try {
                input = new BufferedInputStream(url.openStream());
                out = new FileOutputStream(outFile);

                byte data[] = new byte[1024 * 4];
                int count;
                while ((count = input.read(data)) != -1) {
                    totalSize += count;
                    out.write(data, 0, count);
                }
                if (Build.VERBOSE) {
                    Log.d(LOG_TAG, "end download : " + totalSize + " of " + fileLength);
                }
                currentStep++;
                out.flush();
            } finally {
                Utils.close(out);
                Utils.close(input);
            }

            currentStep++;
            // A body under 1024 bytes counts as a failed download and yields -1; the file already
            // written stays on disk for the caller to delete.
            if (totalSize < 1024) {
                return -1;
            }
            return 0;
        }

        /**
         * Hashes the whole file in 32 KiB chunks and returns the raw 16-byte MD5, which callers
         * turn into hex for comparison.
         */
        private byte[] getFontSum(File inFile) throws Exception {
            byte[] buf = new byte[1024 * 32];
            InputStream in = new FileInputStream(inFile);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (true) {
                int read = in.read(buf);
                if (read == -1) {
                    break;
                }
                md5.update(buf, 0, read);
            }
            return md5.digest();
        }

        /**
         * Feeds the input to ebook.decryptFontFile in 32 KiB chunks, writing each returned chunk
         * to outFile and into an MD5 at the same time, so the digest covers exactly the bytes
         * written.
         */
        private byte[] decodeFile(File inFile, File outFile) throws Exception {
            EBook ebook = EBook.getInstance(false);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(inFile);
                // available() at open is taken as the full input size; the digest is returned only
                // when the bytes written add up to it, otherwise null.
                int total = in.available();
                boolean first = true;
                boolean last = false;

                out = new FileOutputStream(outFile);
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                final byte[] buf = new byte[1024 * 32];

                int len;
                byte[] futter = null;
                int futterLen = 0;
                long decoded = 0;
                while (true) {
                    len = in.read(buf);
                    if (len == -1) {
                        break;
                    }
                    // first is true only until some bytes have been written.
                    first = (decoded == 0);

                    if (len == -1) {
                        futter = getFontSum(inFile);
                        futterLen = futter.length;
                        last = true;
                    }

                    byte[] dec = ebook.decryptFontFile(buf, len, first, last, futter, futterLen);
                    if (dec != null) {
                        out.write(dec, 0, len);
                        md5.update(dec, 0, len);
                        decoded += len;
                    }

                } // while
                out.flush();

                // Example: a 70000-byte input read as 32768, 32768 and 4464 gives decoded 70000,
                // equal to total; if decryptFontFile returned null for any chunk, that chunk is
                // not counted and the method returns null.
                if (decoded == total) {
                    byte[] digest = md5.digest();
                    return digest;
                }

            } finally {
                Utils.close(out);
                Utils.close(in);
            }

            return null;
        }
    }
}
