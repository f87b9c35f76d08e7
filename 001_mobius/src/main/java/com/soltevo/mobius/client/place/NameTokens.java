/*
 * Holds the history tokens used to register and navigate to each page, shared by the place manager
 * and presenters.
 */
package com.soltevo.mobius.client.place;

/**
 * Public static scope names, to be used across the project for Place management.
 *
 */
public class NameTokens
{
  public static final String main = "main";
  public static final String response = "response";
  public static final String controller = "controller";
  public static final String addController = "addController";
  public static final String provisionDomain = "provisionDomain";
  /**
   * The token string, not the field name, is what appears in the browser history, so keep the
   * value when refactoring.
   */
  public static final String destoryDomain = "destroyDomain";
  public static final String resizeDomain = "resizeDomain";
  public static final String vmCloning = "vmCloning";
  public static final String configureDeduplication = "configureDeduplication";
  public static final String updateExports = "updateExports";
}
