/*
 * Carries one expense line of an expense document: the document id, the date in epoch
 * milliseconds, the expense type id, the reimbursable flag, the quantity, rate and amount as
 * Money, the merchant and a comment. The row id sits in the id field inherited from ListItem2, and
 * the adapter treats id -1 as a category header. The Expense object is not set by the constructor
 * and stays null until setExpense is called.
 */
package com.nortaria.timesheet.exp_doc.exp;

import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

public class ExpItem extends ListItem2 {
  private long expDocId, docDate, expenseId;
  private boolean reimbursable;
  private float qty;
  private Money rate, amount;
  private String merchant;
  private String comment;
  private Expense expense;

  /**
   * The id comes last and goes to the inherited field; rate and amount may be null, as the blank
   * items built in ExpActivity pass them.
   */
  public ExpItem(long expDocId, long docDate, long expenseId, boolean reimbursable, float qty,
      Money rate, Money amount, String merchant, String comment, long id) {
    this.expDocId = expDocId;
    this.docDate = docDate;
    this.expenseId = expenseId;
    this.reimbursable = reimbursable;
    this.qty = qty;
    this.rate = rate;
    this.amount = amount;
    this.comment = comment;
    this.merchant = merchant;
    this.id = id;
  }

  public long getExpDocId() {
    return expDocId;
  }

  public void setExpense(Expense expense) {
    this.expense = expense;
  }

  public long getDocDate() {
    return docDate;
  }

  public long getExpenseId() {
    return expenseId;
  }

  public boolean isReimbursable() {
    return reimbursable;
  }

  public float getQty() {
    return qty;
  }

  public Money getRate() {
    return rate;
  }

  public Money getAmount() {
    return amount;
  }

  public String getComment() {
    return comment;
  }

  public String getMerchant() {
    return merchant;
  }

  public Expense getExpense() {
    return expense;
  }
}
