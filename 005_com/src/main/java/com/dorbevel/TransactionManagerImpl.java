/*
 * Declares a single class that takes on three transaction interfaces at once and adds no members
 * of its own.
 */
package com.dorbevel;

import javax.jts.TransactionService;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class TransactionManagerImpl implements TransactionManager, TransactionService, UserTransaction
{
}
