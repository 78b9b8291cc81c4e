/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package javax.jts;

public interface TransactionService {}
