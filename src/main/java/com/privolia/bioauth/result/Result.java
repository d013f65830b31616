/*
 * Carries the outcome of one operation: a success flag, an error code string and a typed value,
 * all set in the constructor and only read afterwards.
 */
package com.privolia.bioauth.result;

public class Result<T> {

  private boolean successful;
  private String error;
  private T result;

  public Result(
    boolean successful,
    String error,
    T result
  )
  {
    this.successful = successful;
    this.error = error;
    this.result = result;
  }

  public boolean isSuccessful() {
    return this.successful;
  }

  public String getError() {
    return this.error;
  }

  public T getResult() {
    return this.result;
  }

}
