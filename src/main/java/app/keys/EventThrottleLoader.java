/*
 * Decides whether a card event's type label is in the current throttle event set. At construction
 * the set comes from shared preferences, or from the labels of every CardEvent.EventType when
 * nothing is stored. If a URL could be built, a background GET then fetches a new set, swaps it
 * into eventThrottle and saves it for the next start. Both constructors set appId before the URL
 * is built, because the path contains it, and they call loadEventThrottle last because it needs
 * prefs, httpClient and the URL.
 */
package app.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.statistics.EventThrottle;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventThrottleLoader {
   private static final String configPrefsKey = "eventThrottleConfig";
   private static final String eventNamesPath = "event-names";
   private static final Logger log = LoggerFactory.getLogger(EventThrottleLoader.class);
   private final String appId;
   private final String eventNamesUrl;
   private final HttpClient httpClient;
   private final SharedPreferences prefs;
   private EventThrottle eventThrottle;

   public EventThrottleLoader(Context context, String appId, HttpClient httpClient, String baseUrl) {
      this.appId = appId;
      this.eventNamesUrl = this.buildEventNamesUrl(baseUrl);
      this.prefs = DeviceProperties.openPreferences(context);
      this.httpClient = httpClient;
      this.loadEventThrottle();
   }

   public EventThrottleLoader(Context context, String appId) {
      this.appId = appId;
      this.eventNamesUrl = this.buildEventNamesUrl(StatisticsUrl.getStatisticsUrl(context));
      this.prefs = DeviceProperties.openPreferences(context);
      this.httpClient = new RestClient();
      this.loadEventThrottle();
   }

   private String buildEventNamesPath() {
      // For example: "event-names/<manufacturer>/<model>/<release>/<appId>/". The empty string
      // adds nothing.
      return eventNamesPath + '/' + Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' + "" + this.appId + "/";
   }

   private String buildEventNamesUrl(String baseUrl) {
      this.buildEventNamesPath();

      String result;
      try {
         URL url = new URL(baseUrl);
         URL fullUrl = (new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + this.buildEventNamesPath(), null, null)).toURL();
         result = fullUrl.toExternalForm();
      } catch (MalformedURLException e) {
         // A null URL makes loadEventThrottle skip the network fetch and keep the stored or
         // default set.
         result = null;
         return result;
      } catch (URISyntaxException e) {
         result = null;
         return result;
      }

      return result;
   }

   private Set<String> defaultEventNames() {
      Set<String> names = new HashSet<>();
      CardEvent.EventType[] types;
      // Duplicate labels collapse into one entry in the set.
      int length = (types = CardEvent.EventType.values()).length;

      for(int i = 0; i < length; ++i) {
         CardEvent.EventType type = types[i];
         names.add(type.getLabel());
      }

      return names;
   }

   public boolean containsEvent(CardEvent event) {
      // Reads whichever EventThrottle is current, so the answer can change once the background
      // fetch replaces it.
      return this.eventThrottle.getEvents().contains(event.getType().getLabel());
   }

   public void executeTask(AsyncTask<Void, Void, Void> task) {
      // Runs on the shared thread pool instead of AsyncTask's default serial executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   private void loadEventThrottle() {
      // The default set is used only when the key is absent; a stored empty set stays empty.
      Set<String> storedEvents = this.prefs.getStringSet(configPrefsKey, this.defaultEventNames());
      this.eventThrottle = new EventThrottle(storedEvents);
      if(this.eventNamesUrl != null) {
         class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
            @Override
            public Void doInBackground(Void... params) {
               try {
                  HttpResponse response = httpClient.send(eventNamesUrl, null, HttpClient.HttpMethod.GET);
                  // A non-success response leaves the stored or default set in place.
                  if(!response.isSuccess()) {
                     return null;
                  }
                  // Gson builds a new EventThrottle from the body. apply() writes the events to
                  // preferences asynchronously, so the next construction starts from them. Only
                  // HttpClientException is caught here.
                  eventThrottle = (new Gson()).fromJson(response.getBody(), EventThrottle.class);
                  prefs.edit().putStringSet(configPrefsKey, eventThrottle.getEvents()).apply();
                  return null;
               } catch (HttpClientException e) {
                  return null;
               }
            }
         }

         ConfigFetchTask task = new ConfigFetchTask();
         this.executeTask(task);
      }
   }
}
