/*
 * Lazily creates one shared ILogManager. The synchronized getter returns null for a null context
 * and otherwise returns the same cached instance.
 */
package transaction.log.manager;

import android.content.Context;

public class LogManager {
  
  private static ILogManager sManager;
  
  public static synchronized ILogManager getManager(Context context) {
    if (null == context) {
      return null;
    }
    if (null == sManager) {
      sManager = new LogManagerImpl(context);
    }
    return sManager;
  }
}
