/*
 * Pushes application properties to a server only when their content has changed. The properties
 * are mapped from the session context's info, storage and config, then reduced to an Adler-32
 * checksum and compared with the checksum kept in storage. On a mismatch the map is sent as JSON
 * in a PUT request. A successful send stores the new checksum and, for a personalized device, the
 * sync time. Every outcome returns a TransactionNotifier for the callback, carrying an
 * ApiException on failure.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUpdater implements Task {
  private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);
  private final HttpClient httpClient;
  private final MobileKeysCallback callback;
  private final SessionContext context;
  private final ApplicationProperty[] properties;

  public PropertiesUpdater(HttpClient httpClient, MobileKeysCallback callback,
      SessionContext context, ApplicationProperty... properties) {
    this.httpClient = httpClient;
    this.callback = callback;
    this.context = context;
    this.properties = properties;
  }

  @Override
  public TaskResult execute() {
    Map<EndpointApiProperty, String> props = PropertyMapper
        .mapProperties(this.context.getSeosInfo(), this.context.getStorage(),
            this.context.getConfig(), this.properties);
    // An unchanged checksum skips the request and reports success straight away.
    long checksum = computeChecksum(props);
    if (this.context.getStorage().getChecksum() != checksum) {
      try {
        String requestBody = new Gson()
            .toJson(new UpdateProperties().withProperties(props));
        HttpResponse response;
        // A non-success response returns an error carrying the status and body. Storage keeps the
        // old checksum, so the next run sends again.
        if (!(response = this.httpClient.send(buildUpdateUrl(), requestBody,
            HttpClient.HttpMethod.PUT)).isSuccess()) {
          return new TransactionNotifier(this.callback, new ApiException(
              InternalErrorCode.INTERNAL_ERROR,
              "Request failed with status code " + response.getStatusCode()
                  + ", body: " + response.getBody()));
        }
        // The checksum is saved only after the server has accepted the update.
        this.context.getStorage().setChecksum(checksum);
        if (this.context.getSeosInfo().isPersonalized()) {
          this.context.getStorage().setLastSyncTime(
              this.context.getSeosInfo().getSeosId(), System.currentTimeMillis());
        }
      } catch (HttpClientException e) {
        e.getMessage();
        return new TransactionNotifier(this.callback, new ApiException(
            InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
      }
    }
    return new TransactionNotifier(this.callback);
  }

  private String buildUpdateUrl() {
    return UrlBuilder
        .propertiesUrl(this.context.getSeosInfo().getDirectDownloadURL(),
            this.context.getSeosInfo().getSeosId(),
            this.context.getStorage().getAccessToken());
  }

  /**
   * Only non-null, non-empty values feed the checksum, in the map's iteration order. Keys never
   * affect the result, and neither do null or empty values.
   */
  private long computeChecksum(Map<EndpointApiProperty, String> props) {
    Adler32 adler32 = new Adler32();
    for (String value : props.values()) {
      if ((value != null) && (!value.isEmpty())) {
        adler32.update(value.getBytes(Charset.forName("UTF-8")));
      }
    }
    return adler32.getValue();
  }
}
