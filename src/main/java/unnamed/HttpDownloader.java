/*
 * Performs one HTTP GET or POST at a time on a single background thread, driven by an integer
 * state. begin starts the thread. request stores the URL and body and sets state 1 through
 * setState, which wakes run. run calls fetch and stores its result. The caller polls isBusy,
 * isFailed and getResult, and reads progress through getBytesRead and getContentLength. fetch
 * follows up to five redirects, adds optional headers, and reads the body in chunks or byte by
 * byte. It aborts once 30 s pass without activity.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HttpDownloader extends Thread {
   /**
    * A single shared downloader exists; the constructor is private.
    */
   static HttpDownloader instance = new HttpDownloader();
   String url;
   byte[] body;
   Object result;
   String contentType;
   int contentLength;
   int bytesRead;
   int responseCode;
   String userAgent = null;
   String referer = null;
   String accept = null;
   /**
    * Extra header pairs are used by the next fetch and then cleared.
    */
   Vector requestKeys = new Vector();
   Vector requestValues = new Vector();
   private HttpURLConnection connection = null;
   private long lastActivity = 0L;
   /**
    * MIN_VALUE means not started, 0 idle, 1 request pending, MIN_VALUE + 1 failed, MIN_VALUE + 2
    * cancelled; run exits at MAX_VALUE - 1.
    */
   int state;
   boolean cancelRequested;

   private HttpDownloader() {
      this.state = Integer.MIN_VALUE;
      this.cancelRequested = false;
   }

   public static HttpDownloader getInstance() {
      return instance;
   }

   /**
    * Returns 0 when the request is accepted, or -1 while a download is still in progress.
    */
   public int request(String url, byte[] body) {
      int err = -1;
      if (!this.isBusy()) {
         this.url = url;
         this.body = body;
         this.contentLength = -1;
         this.bytesRead = 0;
         this.setState(1);
         err = 0;
      }

      return err;
   }

   /**
    * Takes effect only on a started, non-busy downloader; notify wakes run from its wait. Because
    * run holds the monitor during a fetch, this call blocks until that fetch ends.
    */
   synchronized void setState(int s) {
      if (this.isActive() && !this.isBusy()) {
         this.state = s;
         this.notify();
      }

   }

   public synchronized void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   synchronized Object fetch(String url, byte[] body) {
      this.connection = null;
      byte[] file = null;
      int navigations = 0;

      // Each 301, 302 or 303 response uses up one of five tries; after the fifth, null is returned
      // with the state unchanged.
      while(navigations < 5) {
         // Spaces are turned into '+' in the URL, and likewise in the extra header values.
         url = url.replace(' ', '+');
         this.cancelRequested = false;

         InputStream is;
         try {
            this.connection = (HttpURLConnection)(new URL(url)).openConnection();
            this.lastActivity = System.currentTimeMillis();
            if (this.userAgent != null) {
               this.connection.addRequestProperty("User-Agent", this.userAgent);
            }

            if (this.referer != null) {
               this.connection.addRequestProperty("Referer", this.referer);
            }

            if (this.accept != null) {
               this.connection.addRequestProperty("Accept", this.accept);
            }

            int progress;
            String value;
            for(progress = 0; progress < this.requestKeys.size(); ++progress) {
               value = (String)this.requestValues.elementAt(progress);
               value = value.replace(' ', '+');
               this.connection.addRequestProperty((String)this.requestKeys.elementAt(progress), value);
            }

            // Clearing here also means a redirected request goes out without the extra headers.
            this.requestKeys.removeAllElements();
            this.requestValues.removeAllElements();
            if (this.checkTimeout()) {
               return null;
            }

            this.connection.addRequestProperty("Connection", "Close");
            OutputStream out;
            if (body != null) {
               this.connection.setRequestMethod("POST");
               this.connection.setDoOutput(true);
               out = this.connection.getOutputStream();
               if (out == null) {
                  this.connection.disconnect();
                  this.state = Integer.MIN_VALUE + 1;
                  return null;
               }

               out.write(body);
               out.flush();
            } else {
               this.connection.setRequestMethod("GET");
               this.connection.setDoInput(true);
            }

            this.responseCode = this.connection.getResponseCode();
            if (this.checkTimeout()) {
               return null;
            }

            switch(this.responseCode) {
            case HttpURLConnection.HTTP_OK:
               break;
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
               try {
                  // If the Location header can't be read, the loop falls through and reads this
                  // response's body instead.
                  url = this.connection.getHeaderField("location");
                  this.connection.disconnect();
                  ++navigations;
                  continue;
               } catch (Exception e) {
                  break;
               }
            default:
               this.state = Integer.MIN_VALUE + 1;
               return null;
            }

            this.contentLength = this.connection.getHeaderFieldInt("Content-length", -1);
            // A declared empty body yields null without marking failure, so run returns to idle.
            if (this.contentLength == 0) {
               return null;
            }

            this.contentType = this.connection.getHeaderField("Content-type");
            is = this.connection.getInputStream();
            if (is == null) {
               this.connection.disconnect();
               this.state = Integer.MIN_VALUE + 1;
               return null;
            }

            if (this.checkTimeout()) {
               return null;
            }

            this.contentLength = this.connection.getContentLength();
            if (this.contentLength > 0) {
               file = new byte[this.contentLength];
               progress = 0;
               int remaining = this.contentLength;
               int pn;
               // Reads go in blocks of about a fifth of the length, at least 1 byte: 1000 bytes
               // read as 200-byte blocks, and 3 bytes go one byte at a time.
               int blockSize = Math.max(1, this.contentLength / 5);

               // read the body in chunks of about a fifth of its length
               for(pn = 0; progress != remaining && pn != -1; ) {
                  pn = blockSize > remaining - progress ? remaining - progress : blockSize;
                  // Touching lastActivity before each read means only a stall longer than 30 s
                  // times out.
                  this.lastActivity = System.currentTimeMillis();
                  pn = is.read(file, progress, pn);
                  if (pn > 0) {
                     this.bytesRead += pn;
                  }

                  progress += pn;
                  if (this.checkTimeout()) {
                     return null;
                  }
               }
            } else {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();

               while(true) {
                  this.lastActivity = System.currentTimeMillis();
                  int b = is.read();
                  if (b < 0) {
                     break;
                  }

                  baos.write(b);
                  // A cancel keeps the bytes read so far as the result and leaves the state at
                  // MIN_VALUE + 2.
                  if (this.cancelRequested) {
                     this.state = Integer.MIN_VALUE + 2;
                     break;
                  }

                  if (this.checkTimeout()) {
                     return null;
                  }
               }

               file = baos.toByteArray();
               this.bytesRead = file.length;
            }
         } catch (Exception e) {
            // Any exception also resets the shared loading counter in GameView.
            GameView.loadingCounter = 0;

            try {
               this.state = Integer.MIN_VALUE + 1;
               this.connection.disconnect();
            } catch (Exception e2) {
            }
            // The failed state is kept, so the fetch ends here like every other failure.
            return null;
         }

         try {
            is.close();
            this.connection.disconnect();
         } catch (Exception e) {
         }

         return file;
      }

      return null;
   }

   /**
    * start runs before state becomes 0; run simply waits until request wakes it.
    */
   public void begin() {
      if (!this.isActive()) {
         this.start();
         this.state = 0;
      }

   }

   public boolean isActive() {
      // Failed and cancelled states still count as active, so a new request can follow a failure.
      return this.state > Integer.MIN_VALUE && this.state < Integer.MAX_VALUE - 1;
   }

   public boolean isBusy() {
      // Only a positive state counts as busy, so idle, failed and cancelled downloaders accept
      // work.
      return !this.isActive() ? false : this.state > 0;
   }

   public boolean isFailed() {
      return this.state < 0;
   }

   public Object getResult() {
      // No result is returned while a download is in progress.
      return this.isBusy() ? null : this.result;
   }

   public void clearResult() {
      this.result = null;
      this.body = null;
   }

   public int getContentLength() {
      return this.contentLength;
   }

   public int getBytesRead() {
      return this.bytesRead;
   }

   public int getResponseCode() {
      return this.responseCode;
   }

   /**
    * After 30 s with no activity, the connection is dropped, the state becomes failed and the
    * connection reference is cleared.
    */
   boolean checkTimeout() {
      if (System.currentTimeMillis() - this.lastActivity > 30000L) {
         try {
            this.connection.disconnect();
         } catch (Exception e) {
         }

         this.state = Integer.MIN_VALUE + 1;
         this.connection = null;
         return true;
      } else {
         return false;
      }
   }

   @Override
   public synchronized void run() {
      // Each time it is woken, the loop handles only state 1, then waits again; a successful fetch
      // returns the state to 0, while a failure keeps its negative state.
      while(this.state != Integer.MAX_VALUE - 1) {
         switch(this.state) {
         case 1:
            try {
               this.result = this.fetch(this.url, this.body);
            } catch (Exception e) {
               this.state = Integer.MIN_VALUE + 1;
            }

            if (!this.isFailed()) {
               this.state = 0;
            }
         }

         try {
            this.wait();
         } catch (InterruptedException e) {
         }
      }

   }
}
