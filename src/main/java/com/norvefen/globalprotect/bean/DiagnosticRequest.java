/*
 * Builds the diagnostic command messages as XML requests. The static factories pick one of three
 * private constructors by their argument lists. Each constructor writes its elements between
 * beginRequest and endRequest, so the XML is complete once construction returns.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

final public class DiagnosticRequest extends XmlRequest {

  private DiagnosticRequest(String type, String userComment, boolean dbgLog) {

    super(type);
    beginRequest(256);

    // The user comment is escaped and written only when it is non-empty, so cancel-diagnostic,
    // which passes null, carries no comment element.
    if (!StringUtils.isNullOrEmpty(userComment)) {
      addElement("user-comment", getXMLStringFriendly(userComment));
    }

    if (dbgLog) {
      addElement("diag-debug-log", "yes");
    }

    endRequest();
  }

  private DiagnosticRequest(String debugLogPath) {

    super("collect-debug-log");
    beginRequest(256);
    addElement("debug-log-path", debugLogPath);
    endRequest();
  }

  private DiagnosticRequest(String error, String errorDetails) {

    super("troubleshooting-log");
    beginRequest(256);
    // The error and its details are written as given, without escaping, and the request type is
    // fixed at troubleshooting-log.
    addElement("error", error);
    addElement("error-details", errorDetails);
    endRequest();
  }

  public static XmlRequest cancelDiagnostic() {

    return new DiagnosticRequest("cancel-diagnostic", null, false);
  }

  public static XmlRequest collectDebugLog(String debugLogPath) {

    return new DiagnosticRequest(debugLogPath);
  }

  public static XmlRequest reportIssue(String userComment) {

    return new DiagnosticRequest("report-issue", userComment, false);
  }

  public static XmlRequest startDiagnostic(String userComment, boolean dbgLog) {

    return new DiagnosticRequest("start-diagnostic", userComment, dbgLog);
  }

  public static XmlRequest troubleshootingLog(String error, String errorDetails) {

    return new DiagnosticRequest(error, errorDetails);
  }
}
