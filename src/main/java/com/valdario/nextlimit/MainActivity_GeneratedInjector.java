/*
 * Contract a component implements to inject dependencies into a MainActivity instance.
 */
package com.valdario.nextlimit;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
