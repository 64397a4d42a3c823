/*
 * Single-method callback that signals some work has finished.
 */
package com.garmelin.ssm.common;

public interface CompletionCallback
{
  void onComplete();
}
