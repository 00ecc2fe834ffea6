/*
 * Reports a transaction outcome to a MobileKeysCallback. With no error, deliver calls the
 * completed handler. Otherwise it copies the ApiException's code, cause and status into a
 * MobileKeysException and passes it to the failed handler.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class TransactionNotifier implements TaskResult {
   private final MobileKeysCallback callback;
   private final ApiException error;

   public TransactionNotifier(MobileKeysCallback callback, ApiException error) {
      this.callback = callback;
      this.error = error;
   }

   public TransactionNotifier(MobileKeysCallback callback) {
      // A null error marks success, so isSuccess returns true and deliver takes the completed
      // path.
      this(callback, (ApiException)null);
   }

   public void deliver() {
      if(this.error != null) {
         this.callback.handleMobileKeysTransactionFailed(new MobileKeysException(this.error.getErrorCode(), this.error.getCause(), this.error.getErrorStatus()));
      } else {
         this.callback.handleMobileKeysTransactionCompleted();
      }

   }

   public boolean isSuccess() {
      return this.error == null;
   }
}
