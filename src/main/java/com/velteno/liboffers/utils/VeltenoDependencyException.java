/*
 * Unchecked IllegalStateException that carries a message and an underlying cause.
 */
package com.velteno.liboffers.utils;

public class VeltenoDependencyException extends IllegalStateException {

  public VeltenoDependencyException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
