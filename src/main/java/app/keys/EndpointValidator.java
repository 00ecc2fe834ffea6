package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointValidator implements Precondition {
   private static final Logger logger = LoggerFactory.getLogger(EndpointValidator.class);
   private final ReaderSettings settings;

   public EndpointValidator(ReaderSettings settings) {
      this.settings = settings;
   }

   @Override
   public boolean isSatisfied() throws ApiException {
      // A missing access token or a needed migration counts as a failed check and throws; it never returns
      // false.
      if(this.settings.getAccessToken() == null || this.settings.isMigrationNeeded()) {
         throw new ApiException(InternalErrorCode.ENDPOINT_ERROR);
      } else {
         return true;
      }
   }
}
