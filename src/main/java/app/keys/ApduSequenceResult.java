/*
 * Holds the outcome of a sequence of APDU exchanges: the per-command results, an optional status
 * word that ended the sequence, and an error category. The full constructor derives the category,
 * so a status word other than NO_ERROR with no explicit category becomes SECURE_ELEMENT_ERROR.
 * hasError and isConnectionError read that category, while toHexStrings and toString render each
 * result through its hex form.
 */
package app.keys;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApduSequenceResult {
   private final List<ApduResult> results;
   private final StatusWord failureWord;
   private final ApduSequenceResult.ErrorType errorType;

   public ApduSequenceResult(List<ApduResult> results) {
      this(results, null, null);
   }

   public ApduSequenceResult(List<ApduResult> results, StatusWord failureWord) {
      this(results, failureWord, null);
   }

   public ApduSequenceResult(List<ApduResult> results, StatusWord failureWord, ApduSequenceResult.ErrorType errorType) {
      this.results = results;
      this.failureWord = failureWord;
      // For example, (results, NO_ERROR, null) and (results) leave the category null, while
      // (results, any other word, null) yields SECURE_ELEMENT_ERROR; an explicit category is kept
      // unchanged.
      if(errorType == null && failureWord != null && failureWord != StatusWord.NO_ERROR) {
         errorType = ApduSequenceResult.ErrorType.SECURE_ELEMENT_ERROR;
      }

      this.errorType = errorType;
   }

   public boolean hasError() {
      // True when a category is set; a failure word other than NO_ERROR counts on its own as well.
      return this.errorType != null || this.failureWord != null && this.failureWord != StatusWord.NO_ERROR;
   }

   public boolean isConnectionError() {
      // The constructor never derives CONNECTION_ERROR, so this is true only when a caller passed
      // that category explicitly.
      return this.errorType != null && this.errorType == ApduSequenceResult.ErrorType.CONNECTION_ERROR;
   }

   /**
    * Returns one hex string per result, in list order; an empty list gives an empty list.
    */
   public List<String> toHexStrings() {
      ArrayList ret = new ArrayList();
      Iterator iterator = this.results.iterator();

      while(iterator.hasNext()) {
         ApduResult result = (ApduResult)iterator.next();
         ret.add(result.toHexString());
      }

      return ret;
   }

   public String toString() {
      return "ApduSequenceResult{apduResults=" + this.formatResults(this.results) + ", failureWord=" + this.failureWord + ", errorType=" + this.errorType + '}';
   }

   /**
    * Two results with hex forms A and B give "[A,B]", and an empty list gives "[]".
    */
   private String formatResults(List<ApduResult> results) {
      StringBuilder sb = new StringBuilder("[");
      Iterator iterator = results.iterator();

      while(iterator.hasNext()) {
         ApduResult result = (ApduResult)iterator.next();
         sb.append(result.toHexString()).append(',');
      }

      // drop the trailing separator, if any
      if(!results.isEmpty()) {
         sb.delete(sb.length() - 1, sb.length());
      }
      sb.append(']');
      return sb.toString();
   }

   public static enum ErrorType {
      SECURE_ELEMENT_ERROR,
      CONNECTION_ERROR;

      private ErrorType() {
      }

      public static ApduSequenceResult.ErrorType fromName(String name) {
         // Enum.valueOf throws IllegalArgumentException for an unknown name and
         // NullPointerException for null.
         return Enum.valueOf(ApduSequenceResult.ErrorType.class, name);
      }
   }
}
