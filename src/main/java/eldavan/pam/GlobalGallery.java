package eldavan.pam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class performs uploads to and downloads from the global gallery.
 * Only one upload or rank download is tracked at a time; starting a new
 * one cancels the previous one.
 * 
 * To avoid having to connect in every single day of gameplay, however,
 * this class also caches the score limits for all the missions' global
 * gallery. That way, you can qualify for rank numbers without the
 * server even when offline (but still with a risk of other players
 * sending in incoming scores before you get your chance!)
 * The cache is downloaded again when it is older than 6 hours.
 */
public class GlobalGallery {
	/** Just like other version codes, this is used in upload and gallery
	 * requests. */
	static final int versionCode = 5;
	/**
	 * Owning activity; it supplies preferences, the shot bitmap and receives the rank and upload
	 * callbacks.
	 */
	PamActivity pam = null;
	
	/** These are the minimum scores to be accepted in the gallery of
	 * each mission.<br>
	 * Here, a value of x means that to qualify, a score must be at least x+1. */
	int limits[] = new int[40];
	
	/** This is the time in which limits[] was last loaded.
	 * Each 6 hours, limits must be reloaded. */
	long limitStamp = 0;
	
	/** Some operations, like uploads or downloads, can be canceled. */
	interface Cancelable {
		public void cancel();
	}

	/** Pointer to the upload or download task that is currently carrying over. */
	Cancelable ongoingTask = null;

	
	/* ======== Interface with PamActivity and basic stuff ======== */
	/* ============================================================ */
	// Constructor. After being instantiated by PamActivity, this class
	// is at its disposal as a singleton it can call DownloadRankTask and
	// UploadTask on, asking for operations without creating multiple
	// connections to the global server.
	GlobalGallery(PamActivity pam_) {
		pam = pam_;
		// Must run before the age check, because limitStamp is only known once the cache is read;
		// with no cache it stays 0, so a download is always scheduled.
		loadLimits();
		
		// If we need a new cache of limits, schedule it.
		if (System.currentTimeMillis() - limitStamp > 21600000L) {
			(new DownloadLimitsTask()).execute();
		}
	}

	/** Downloads a rank for a score to the global gallery of the mission.
	 * An ongoing task is canceled first. */
	void fetchRank(int mission, int score) {
		if (ongoingTask != null)
			ongoingTask.cancel();
		
		// Packed as {mission, score}; doInBackground reads them back by these positions.
		Integer[] data = {mission, score};
		DownloadRankTask task = new DownloadRankTask();
		// Recorded before execute so that a later fetch or upload can cancel this one.
		ongoingTask = task;
		task.execute(data);
	}
	
	/** Uploads a screenshot. If there is an ongoing task, it is canceled
	 * and its result will not be reported. */
	void upload(int mission, int quality, int time, int score,
			String colors, String name, String location, String comment) {
		if (ongoingTask != null)
			ongoingTask.cancel();
		
		// Try to have a bit of memory in hand.
		System.gc();
		
		UploadTask ut = new UploadTask();
		UploadTask.UploadParams par = ut.new UploadParams(mission, quality, time,
				score, colors, name, location, comment);
		ongoingTask = ut;
		ut.execute(par);
	}

	/** Does the score qualify for a rank at the moment? */
	boolean qualifies(int mission, int score) {
		// Strictly greater, matching the "at least x+1" rule; mission must be 0..39 or the array
		// index throws.
		return score > limits[mission];
	}

	/** Cancels a rank fetch (without telling anyone); timeouts on the limit
	 * cache, though, keep going. */
	void cancel() {
		if (ongoingTask != null)
			ongoingTask.cancel();
	}

	/* =================== Internal stuff ======================== */
	/* ============================================================ */
	int limitOf(int mission) {
		return limits[mission];
	}

	/** Loads the cache of the limits, at startup. The cache is
	 * stored in the application's preferences with an identifying space-
	 * separated string. */
	final static String GLOBAL_LIMITS = "global_limits";
	void loadLimits() {
		SharedPreferences prefs = pam.getPreferences(Activity.MODE_PRIVATE);
		String s = prefs.getString(GLOBAL_LIMITS, null);
		if (s != null) {
			StringTokenizer t = new StringTokenizer(s);
			// Format is the stamp followed by exactly 40 limits; a shorter string throws
			// NoSuchElementException, a bad number NumberFormatException.
			limitStamp = Long.parseLong(t.nextToken());
			for (int i=0; i<40; i++)
				limits[i] = Integer.parseInt(t.nextToken());
		} else {
			// With no cache, no int score can exceed MAX_VALUE, so nothing qualifies offline until
			// limits arrive.
			for (int i=0; i<40; i++)
				limits[i] = Integer.MAX_VALUE;
		}
	}
    
	/** Saves the cache of limits. */
	void saveLimits() {
		// Produces the layout loadLimits expects, e.g. "1700000000000 120 95 ..." with 40 limits
		// after the stamp.
		String s = "" + limitStamp;
		for (int i=0; i<40; i++)
			s += " " + limits[i];

		SharedPreferences prefs = pam.getPreferences(Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(GLOBAL_LIMITS, s);
    	editor.commit();
	}

	/* =============================================================== */
	/* ================== Internal tasks and A$ ====================== */
	
	/** This task downloads a rank for a score. It has to tell the
	 * application whether the score qualifies for a rank. */
	class DownloadRankTask extends AsyncTask<Integer[], Void, Integer[]> implements Cancelable {
		int mission = 0;
		boolean canceled = false;
		
		@Override
		protected void onPostExecute(Integer[] result) {
			// Cancel only suppresses the callback; the request itself still runs to completion.
			if (!canceled) {
				if (result[0] == 0) { // Success! We have a rank!
					// Only this mission's limit is refreshed; limitStamp is left alone, so the
					// whole cache still expires on schedule.
					limits[mission] = result[2];
					saveLimits();
					pam.gotRank(true, result[1], result[2]);
				} else { // Unluck this time.
					pam.gotRank(false, -1, -1);
				}
			}
		}

		@Override
		protected Integer[] doInBackground(Integer[]... params) {
			// Kept in a field because onPostExecute gets only the result array.
			mission = params[0][0];
			
			// On failure res[1] and res[2] stay null; onPostExecute reads them only when res[0] is
			// 0.
			Integer[] res = new Integer[3]; // return value ; rank ; limit
			BufferedReader in = null;

			try {
	        	HttpClient client = new DefaultHttpClient();
	        	HttpGet get = new HttpGet();
	        	get.setURI(new URI("http://gallery.example/pam/rank.php?ver=" +
	        			versionCode + "&" + "mission=" + params[0][0] + "&score=" + params[0][1]));
            	HttpResponse response = client.execute(get);
	        	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        	String page = "";
	        	StringBuffer sb = new StringBuffer("");
	        	String l = "";
	        	String nl = System.getProperty("line.separator");
	        	while ((l = in.readLine()) !=null)
	        		sb.append(l + nl);
	        	in.close();
	        	page = sb.toString();
	     
	        	// StringTokenizer skips empty lines, so an empty page gives code 1 and a one-line
	        	// page throws NoSuchElementException.
	        	StringTokenizer toki = new StringTokenizer(page, nl);
	        	if (toki.hasMoreTokens()) {
	        		res[0] = 0;
	        		res[1] = Integer.parseInt(toki.nextToken()); // Rank.
	        		res[2] = Integer.parseInt(toki.nextToken()); // Limit.
	        	} else {
	        		res[0] = 1;
	        	}
			} catch (URISyntaxException e) {
				Log.e("DownloadRankTask", "doInBackground URISyntaxException", e);
				res[0] = 1;
			} catch (IOException e) {
				// A common reason for that is link failure, say, if the server is down.
				Log.e("DownloadRankTask", "doInBackground IOException", e);
				res[0] = 1;
			} catch (NumberFormatException e) {
				// That is if we didn't receive valid numbers from the media.
				Log.e("DownloadRankTask", "doInBackground NumberFormatException", e);
				res[0] = 1;
			} catch (NoSuchElementException e) {
				// If the webpage was malformed, so that the tokenizer couldn't extract enough values before issuing an exception.
				Log.e("DownloadRankTask", "doInBackground NoSuchElementException", e);
				res[0] = 1;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return res;
		}

		public void cancel() {
			canceled = true;
		}
	}

	
	/** This task downloads the global limits if the cached ones expired. */
	class DownloadLimitsTask extends AsyncTask<Void, Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {	
			BufferedReader in = null;

			try {
	        	HttpClient client = new DefaultHttpClient();
	        	HttpGet get = new HttpGet();
	        	get.setURI(new URI("http://gallery.example/pam/limits.php?ver=" + versionCode));
            	HttpResponse response = client.execute(get);
	        	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        	String page = "";
	        	StringBuffer sb = new StringBuffer("");
	        	String l = "";
	        	String nl = System.getProperty("line.separator");
	        	while ((l = in.readLine()) !=null)
	        		sb.append(l + nl);
	        	in.close();
	        	page = sb.toString();
	     
	        	StringTokenizer toki = new StringTokenizer(page, nl);
	        	// We use an auxiliary array of new limits because we need
	        	// to be sure the whole page was downloaded.
	        	int lim[] = new int[40];
	        	int i=0;
	        	// Each line must be "index limit", indexes in order 0..39; a gap or mismatch stops
	        	// the loop early.
	        	for (; i<40 && toki.hasMoreTokens(); i++) {
	        		StringTokenizer t = new StringTokenizer(toki.nextToken());
	        		if (Integer.parseInt(t.nextToken()) != i)
	        			break;
	        		lim[i] = Integer.parseInt(t.nextToken());
	        	}
	        	// Only a complete page of 40 lines replaces the cache; otherwise old limits and
	        	// stamp remain, and the next construction retries.
	        	if (i == 40) {
	        		limits = lim;
	        		limitStamp = System.currentTimeMillis();
	        		saveLimits();
	        	}
			} catch (URISyntaxException e) {
				Log.e("DownloadLimitsTask", "doInBackground URISyntaxException", e);
			} catch (IOException e) {
				// A common reason for that is link failure, say, if the server is down.
				Log.e("DownloadLimitsTask", "doInBackground IOException", e);
			} catch (NumberFormatException e) {
				// That is if we didn't receive valid numbers from the media.
				Log.e("DownloadLimitsTask", "doInBackground NumberFormatException", e);
			} catch (NoSuchElementException e) {
				// A line without its limit; the cached limits and stamp stay.
				Log.e("DownloadLimitsTask", "doInBackground NoSuchElementException", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}
	
	
    /** This task uploads the screenshot to the global server. It has to tell
     * the receiving activity a token on whether everything went alright. */
    class UploadTask extends AsyncTask<UploadTask.UploadParams, Void, Integer> implements Cancelable {
    	boolean canceled = false;
    	
    	class UploadParams {
    		int time;
    		int score;
    		int quality;
    		int mission;
    		String colors;
    		String name;
    		String location;
    		String comment;
    		
    		UploadParams(int m, int q, int t, int s, String c, String n, String l, String cm) {
    			mission = m;
    			quality = q;
    			time = t;
    			score = s;
    			colors = c;
    			name = n;
    			location = l;
    			comment = cm;
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		// A canceled upload still finishes on the server; only the report to the activity is
    		// dropped.
    		if (!canceled)
    			pam.uploadCompleted(result);
    	}
    	
    	@Override
    	protected Integer doInBackground(UploadParams... params) {
    		UploadParams par = params[0];
    		
	  		// Limit the size of the bitmap.
	  		Bitmap bitmap = pam.getShotView().getBitmap();
	  		// Keeps aspect ratio, e.g. 1280×960 becomes 640×480; narrower shots are sent unscaled.
	  		if (bitmap.getWidth() > 640) {
	  			int newheight = (int)((double)bitmap.getHeight() / bitmap.getWidth() * 640.0);
	  			bitmap = Bitmap.createScaledBitmap(bitmap, 640, newheight, false);
	  		}
	  		
	  		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	  		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
	  		byte[] data = bos.toByteArray();

	  		// Java's % keeps the sign, so the name ranges 1..1999; e.g. score 500, mission 3,
	  		// quality 2, time 100 gives 1395.jpg.
	  		String idFile = "" +
	  				(1000 + (par.score-par.mission-par.quality-par.time) % 1000) +
	  				".jpg";

            DataOutputStream dos = null;
            HttpURLConnection conn = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // Must match the boundary written into the body below, or the server cannot split the
            // parts.
            String boundary =  "*****";
         
            try {
            	// User-entered text is encoded so it cannot break or add query parameters.
            	URL url = new URL("http://gallery.example/pam/uploader.php?ver=" + versionCode +
            			"&mission=" + par.mission +
                    	"&quality=" + par.quality +
                    	"&time=" + par.time +
                    	"&score=" + par.score +
                    	"&colors=" + par.colors +
                    	"&name=" + URLEncoder.encode(String.valueOf(par.name), "UTF-8") +
                    	"&location=" + URLEncoder.encode(String.valueOf(par.location), "UTF-8") +
                    	"&comment=" + URLEncoder.encode(String.valueOf(par.comment), "UTF-8"));
            	conn = (HttpURLConnection)url.openConnection();
            	conn.setDoInput(true);
            	conn.setDoOutput(true);
            	conn.setUseCaches(false);
            	conn.setAllowUserInteraction(true);
            	conn.setRequestMethod("POST");
            	conn.setRequestProperty("Connection", "Keep-Alive");
            	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            	
            	dos = new DataOutputStream(conn.getOutputStream());
            	// One multipart part: opening boundary, headers, blank line, then the raw JPEG
            	// bytes.
            	dos.writeBytes(twoHyphens + boundary + lineEnd);
            	dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" +
            			idFile + "\"" + lineEnd);
            	dos.writeBytes("Content-Type: image/jpeg" + lineEnd);
            	dos.writeBytes(lineEnd);

            	dos.write(data);

            	dos.writeBytes(lineEnd);
            	// The closing boundary carries trailing hyphens to mark the end of the body.
            	dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            	conn.getResponseCode();
            	conn.getResponseMessage();
            	dos.flush();
            	dos.close();
            	
            	String page = "";
	        	BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	StringBuffer sb = new StringBuffer("");
	        	String l = "";
	        	String nl = System.getProperty("line.separator");
	        	while ((l = in.readLine()) !=null)
	        		sb.append(l + nl);
	        	in.close();
	        	page = sb.toString();
	        	// Only a body starting with "OK" counts as success; everything else, including
	        	// IOException, returns 1.
	        	if (page.startsWith("OK"))
	        		return 0;
            } catch (IOException e) {
                Log.e("UploadTask", "doInBackground", e);
            } finally {
            	// Also after a failed write or read, this closes the socket and its streams.
            	if (conn != null)
            		conn.disconnect();
            }
            return 1;
    	}

		public void cancel() {
			canceled = true;
		}
    }
}
