/*
 * Holds the result of building a certification path: either a PKIX builder result, marked as a
 * success, or the Throwable that stopped the build. The constructor that is used sets the flag,
 * and the field it does not set stays null.
 */
package co.ralravik.cryptovault;

import java.security.cert.PKIXCertPathBuilderResult;

public class PathBuildOutcome {
    private boolean success;
    
    private PKIXCertPathBuilderResult result;
    
    private Throwable failure;
    
    public PathBuildOutcome(PKIXCertPathBuilderResult result) {
        this.success = true;
        this.result = result;
    }
    
    public PathBuildOutcome(Throwable failure) {
        this.success = false;
        this.failure = failure;
    }
    
    public boolean isSuccess() {
      return success;
    }
    
    public PKIXCertPathBuilderResult getResult() {
      return result;
    }
    
    public Throwable getFailure() {
      return failure;
    }
}
