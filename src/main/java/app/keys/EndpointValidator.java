package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointValidator implements Precondition {
   private static final Logger logger = LoggerFactory.getLogger(EndpointValidator.class);
   private final ReaderSettings session;

   public EndpointValidator(ReaderSettings session) {
      this.session = session;
   }

   @Override
   public boolean isSatisfied() throws ApiException {
      // A missing access token or a needed migration counts as a failed check and throws; it never returns
      // false.
      boolean ret = this.session.getAccessToken() == null || this.session.isMigrationNeeded();
      if(ret) {
         throw new ApiException(InternalErrorCode.ENDPOINT_ERROR);
      } else {
         return true;
      }
   }
}
