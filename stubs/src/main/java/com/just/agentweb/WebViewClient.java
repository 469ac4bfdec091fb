/*
 * Stand-in for the AgentWeb library (com.just.agentweb), which no registry reached here serves.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
