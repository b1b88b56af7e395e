/*
 * Declares a single logging call that takes a tag, message, trace and int type and returns a
 * boolean result.
 */
package transaction.log.manager;

public interface ILogManager {

	boolean log(String tag, String msg, String trace, int type);
}
