/*
 * Has a single method, refresh, which receives the context, a CheckoutMode and the checkedOut
 * flag, and may throw IOException.
 */
package norterex;

import java.io.IOException;

public interface FetchCallback {

    void refresh(RepoContext context, CheckoutMode mode, boolean checkedOut) throws IOException;
}
