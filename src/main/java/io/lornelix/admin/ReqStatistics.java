/*
 * Counters that getReqs bumps for each statement seen, each that matched the table, each error and
 * each invalid request.
 */
package io.lornelix.admin;

/**
 * Counts of the statements an analysis looked at.
 */
class ReqStatistics {

  private int count;
  private int tableMatch;
  private int errors;
  private int notValid;

  void incCount() {
    count++;
  }

  void incTableMatch() {
    tableMatch++;
  }

  void incErrors() {
    errors++;
  }

  void incNotValid() {
    notValid++;
  }

  int getCount() {
    return count;
  }

  int getTableMatch() {
    return tableMatch;
  }

  int getErrors() {
    return errors;
  }

  int getNotValid() {
    return notValid;
  }
}
